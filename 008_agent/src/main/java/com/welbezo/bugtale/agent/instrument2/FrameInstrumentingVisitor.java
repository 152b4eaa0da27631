/*
 * Rewrites one method's bytecode on its way to the next visitor, tied to one frame id. Static
 * calls into classes under the configured internal package whose names start with f/LmInst$ are
 * replaced by a static call on the frame class found for that id. All other calls pass through
 * unchanged. A static (J)V call on the LTF hooks class, with a name starting with u and ending
 * with ctx, sets a flag so the next LDC of an Integer is replaced by the frame id.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class FrameInstrumentingVisitor extends MethodVisitor {

	private final int frameId;
	private boolean pendingFrameIdLdc;

	public FrameInstrumentingVisitor(MethodVisitor mv, long fid) {
		super(Opcodes.ASM9, mv);
		// The cast keeps only the low 32 bits of the long id. This int is what goes to FrameFinder
		// and what replaces LDC constants.
		frameId = (int)fid;
		pendingFrameIdLdc = false;
	}

	@Override
	public final void visitMethodInsn(int op, String type, String mthd, String desc, boolean itf) {
		// Only static calls are rewritten.
		if ((op == Opcodes.INVOKESTATIC) &&
			(type.startsWith(TT.config.internalPackage + "/f/LmInst$"))) 
		{
			// The original call is never emitted. Only the replacement is, and only when a frame
			// class exists.
			redirectToFrameMethod(type, mthd, desc);
		} else {
			if ((op == Opcodes.INVOKESTATIC) && 
				(type.startsWith("com/welbezo/bugtale/agent/runtime/hooks/v2/LTF")) && 
				(desc.equals("(J)V")) && 
				(mthd.endsWith("ctx")) && 
				(mthd.startsWith("u"))) 
			{
				pendingFrameIdLdc = true;
			}
			super.visitMethodInsn(op, type, mthd, desc, itf);
			return;
		}
	}

	private void redirectToFrameMethod(String type, String mthd, String desc) {
		String frameClassName;
		// Without a frame class the call is dropped with nothing in its place. The put returns
		// null only for a type not yet in publishedNames, so the error is logged once per type.
		if ((frameClassName = FrameFinder.getFrameClassName(frameId)) == null) {
			if (RecordingClassGenerator.publishedNames.put(type, RecordingClassGenerator.PRESENT) == null) {
				LoggerUtil.error((new StringBuilder()).append("ERROR: Failed to generate instrumentation class for ").append(type).append(";").append(mthd).append(desc).append(" (frameId = ").append(frameId).append(")").toString());
			}
			return;
		}
		// The original descriptor is discarded. $dm takes no arguments and $m takes one F2, so the
		// operand stack must suit whichever form the configuration selects.
		if (TT.config.useDirectMethods) {
			super.visitMethodInsn(Opcodes.INVOKESTATIC, frameClassName, (new StringBuilder()).append("$dm").append(FrameFinder.getFrameMethodSuffix(frameId)).toString(), "()V", false);
		} else {
			super.visitMethodInsn(Opcodes.INVOKESTATIC, frameClassName, (new StringBuilder()).append("$m").append(FrameFinder.getFrameMethodSuffix(frameId)).toString(), "(Lcom/welbezo/bugtale/agent/runtime/hooks/v2/F2;)V", false);
		}
	}

	@Override
	public final void visitLdcInsn(Object cst) {
		if (pendingFrameIdLdc) {
			if (cst instanceof Integer) {
				cst = Integer.valueOf(frameId);
			}
			// The flag clears on the first LDC after the arming call even when that constant is
			// not an Integer, so only that one LDC is ever considered.
			pendingFrameIdLdc = false;
		}
		super.visitLdcInsn(cst);
	}
}
