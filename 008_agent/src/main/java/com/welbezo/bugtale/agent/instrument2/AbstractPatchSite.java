package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.a.tvm.XMH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.runtime.tvm.TKM;

import java.util.Map;

/**
 * Base of the log-message patches ("Xmen"): inline, the code XMH.log runs for a hook. The logging
 * type is the XLLC.c table the framework's level is scored with.
 */
public abstract class AbstractPatchSite extends MethodProvider
{
	private final int loggingType;
	private final CallSiteRewriter handler;

	protected AbstractPatchSite(int loggingType)
	{
		this.loggingType = loggingType;
		// Runs before subclass field initializers, so createHandler must not read them.
		this.handler = createHandler();
	}

	protected abstract Map getTargets();

	protected abstract CallSiteRewriter createHandler();

	@Override
	protected final Map createMethodMap()
	{
		return getTargets();
	}

	/**
	 * A null handler leaves the method unpatched.
	 */
	@Override
	public MethodContext transform(MethodContext context)
	{
		if (handler == null)
		{
			return null;
		}
		return context.setWrappedVisitor(new AdviceResult(context.setEmitter(handler).setFrameStateKind(2)));
	}

	/**
	 * Emitted order: bump XmenCallsCount and skip unless this is the outermost call, the warn
	 * check, then the text from XH.h when XMH.h (or hL) takes the throwable and from TKM.atl
	 * otherwise. A non-null text is handed to writeMessageInject; a null one leaves the message
	 * as it was. Every skip lands at the end; writeExit takes the count back down.
	 */
	public final int writeLogCapture(MethodVisitor mv, int count, LogLevelWriter writer)
	{
		Label skip = new Label();
		Label tinyLink = new Label();
		Label merge = new Label();
		Label noMessage = new Label();
		count = BytecodeHelper.emitIncrementField(mv, count, ContextField.XmenCallsCount);
		count = BytecodeHelper.emitFieldCompareJump(mv, count, skip, ContextField.XmenCallsCount);
		count = writer.writeWarnLevelCheck(mv, count, skip);
		count += BytecodeHelper.emitCurrentThread(mv);
		count = writer.writeGetThrown(mv, count);
		count++;
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(XMH.class),
				TT.config.lM ? XMH.H_LITE_METHOD_NAME : XMH.H_METHOD_NAME, XMH.H_METHOD_DESC, false);
		count++;
		mv.visitJumpInsn(Opcodes.IFEQ, tinyLink);
		count = writer.writeGetMessage(mv, count);
		count++;
		mv.visitIntInsn(Opcodes.BIPUSH, loggingType);
		count = writer.writeGetLevelValue(mv, count);
		count++;
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME, XLLC.C_METHOD_NAME, XLLC.C_METHOD_DESC, false);
		count = writer.writeGetThrown(mv, count);
		count++;
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(XH.class), XH.H_METHOD_NAME, XH.H_METHOD_DESC, false);
		count++;
		mv.visitJumpInsn(Opcodes.GOTO, merge);
		mv.visitLabel(tinyLink);
		count = writer.writeGetMessage(mv, count);
		count = writer.writeGetThrown(mv, count);
		count++;
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TKM.class), TKM.ATL_METHOD_NAME, TKM.ATL_METHOD_DESC, false);
		mv.visitLabel(merge);
		count++;
		mv.visitInsn(Opcodes.DUP);
		count++;
		mv.visitJumpInsn(Opcodes.IFNULL, noMessage);
		count = writer.writeMessageInject(mv, count);
		count++;
		mv.visitJumpInsn(Opcodes.GOTO, skip);
		mv.visitLabel(noMessage);
		count++;
		mv.visitInsn(Opcodes.POP);
		mv.visitLabel(skip);
		return count;
	}

	/**
	 * The exit sequence of every patched method: takes back the writeLogCapture increment.
	 */
	public static int writeExit(MethodVisitor mv, int count)
	{
		return BytecodeHelper.emitDecrementField(mv, count, ContextField.XmenCallsCount);
	}
}
