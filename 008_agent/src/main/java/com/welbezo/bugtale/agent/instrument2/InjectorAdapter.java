package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Writes the context's frame source at the start of the method. The injected instruction range
 * is recorded in a MethodSite added to the context's sites.
 */
public final class InjectorAdapter extends MethodVisitor
{
	private final MethodContext context;
	private final MethodSite record;

	public InjectorAdapter(MethodContext context)
	{
		super(Opcodes.ASM9, context.getVisitor());
		this.context = context;
		this.record = new MethodSite(context.getMethodName(), context.getMethodDesc());
		if (context.getSites() != null)
		{
			context.getSites().add(this.record);
		}
	}

	@Override
	public final void visitCode()
	{
		super.visitCode();
		int insn = this.context.getFrameSource().emit(0, this.mv);
		this.record.addRange(0, insn);
	}
}
