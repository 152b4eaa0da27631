package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Runs the context's emitter around the whole method: emitEnter at the start, emitExit(false)
 * before every return and emitExit(true) in a catch-all handler that rethrows. Each injected
 * instruction range is recorded in a MethodSite added to the context's sites.
 */
public final class AdviceResult extends MethodVisitor
{
	private final MethodContext context;
	private final MethodSite record;
	private final Label bodyStart;
	private int insnIndex;

	public AdviceResult(MethodContext context)
	{
		super(Opcodes.ASM9, context.getVisitor());
		this.context = context;
		this.record = new MethodSite(context.getMethodName(), context.getMethodDesc());
		if (context.getSites() != null)
		{
			context.getSites().add(this.record);
		}
		this.bodyStart = new Label();
		// Starts at -1 so that, after the first visitPreInsn, it holds 0.
		this.insnIndex = -1;
	}

	@Override
	public final void visitPreInsn(int opcode, int operand)
	{
		super.visitPreInsn(opcode, operand);
		this.insnIndex++;
	}

	@Override
	public final void visitCode()
	{
		super.visitCode();
		int end = this.context.getEmitter().emitEnter(0, this.mv, this.context.getMethodName(), this.context.getMethodDesc());
		this.record.addRange(0, end);
		// The next visitPreInsn gives the first original instruction the index end.
		this.insnIndex = end - 1;
		this.mv.visitLabel(this.bodyStart);
	}

	@Override
	public final void visitInsn(int opcode)
	{
		// The return value stays beneath the exit code on the stack.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)
		{
			int start = this.insnIndex;
			this.insnIndex = this.context.getEmitter().emitExit(start, this.mv, false);
			this.record.addRange(start, this.insnIndex);
		}
		super.visitInsn(opcode);
	}

	@Override
	public final void visitMaxs(int maxStack, int maxLocals)
	{
		Label handler = new Label();
		// Added last, so the method's own handlers keep precedence over this one.
		this.mv.visitTryCatchBlock(this.bodyStart, handler, handler, null);
		this.mv.visitLabel(handler);
		int start = this.insnIndex + 1;
		this.insnIndex = this.context.getEmitter().emitExit(start, this.mv, true);
		this.insnIndex++;
		this.mv.visitInsn(Opcodes.ATHROW);
		this.record.addRange(start, this.insnIndex);
		super.visitMaxs(maxStack, maxLocals);
	}
}
