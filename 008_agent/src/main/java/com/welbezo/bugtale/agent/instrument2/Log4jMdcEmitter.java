/*
 * Emits bytecode into Log4j's MDC.put0 that sets the int field pki$ of the tlm thread-local to 2
 * while it is 0, and jumps past everything when tlm is null. The returned count is stackDepth plus
 * 14, for example 16 for a depth of 2.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class Log4jMdcEmitter implements ArgEmitter {

	private Log4jMdcPatch patch;

	protected Log4jMdcEmitter(Log4jMdcPatch p) {
		patch = p;
	}

	@Override
	public final int emit(int stackDepth, MethodVisitor mv) {
		int localsAdded = stackDepth + 1;
		// Local 0 is read as the MDC instance, so the patched method must be an instance method.
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.GETFIELD, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");
		Label label = new Label();
		localsAdded++;
		mv.visitJumpInsn(Opcodes.IFNULL, label);
		localsAdded++;
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.GETFIELD, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");
		localsAdded++;
		mv.visitTypeInsn(Opcodes.CHECKCAST, "org/apache/log4j/helpers/ThreadLocalMap");
		localsAdded++;
		// pki$ is resolved on ThreadLocal after the cast to ThreadLocalMap, so that field must
		// exist on ThreadLocal when the code is linked.
		mv.visitFieldInsn(Opcodes.GETFIELD, Type.getInternalName(ThreadLocal.class), "pki$", "I");
		localsAdded++;
		ASMUtil.visitIntConst(mv, 0);
		localsAdded++;
		// Any value other than 0 skips the store, so the field is written only while it is still
		// 0.
		mv.visitJumpInsn(Opcodes.IF_ICMPNE, label);
		localsAdded++;
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.GETFIELD, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");
		localsAdded++;
		mv.visitTypeInsn(Opcodes.CHECKCAST, "org/apache/log4j/helpers/ThreadLocalMap");
		localsAdded++;
		ASMUtil.visitIntConst(mv, 2);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.PUTFIELD, Type.getInternalName(ThreadLocal.class), "pki$", "I");
		mv.visitLabel(label);
		return localsAdded;
	}
}
