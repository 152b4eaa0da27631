/*
 * Emits bytecode into LogbackMDCAdapter.put that sets the int field pki$ of the adapter's
 * thread-local field to 1 while it is 0. The field name and descriptor come from LogbackMdcPatch
 * to fit the detected layout.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class LogbackMdcEmitter implements ArgEmitter {

	private final String fieldName;
	private final String fieldDesc;
	private LogbackMdcPatch owner;

	public LogbackMdcEmitter(LogbackMdcPatch o, String fn, String fd) {
		owner = o;
		fieldName = fn;
		fieldDesc = fd;
	}

	@Override
	public final int emit(int stackDepth, MethodVisitor mv) {
		String type = "ch/qos/logback/classic/util/LogbackMDCAdapter";
		int localsAdded = stackDepth + 1;
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.GETFIELD, type, fieldName, fieldDesc);
		localsAdded++;
		// pki$ is resolved on ThreadLocal, which both field types allowed by LogbackMdcPatch
		// extend or are.
		mv.visitFieldInsn(Opcodes.GETFIELD, Type.getInternalName(ThreadLocal.class), "pki$", "I");
		localsAdded++;
		ASMUtil.visitIntConst(mv, 0);
		Label label = new Label();
		localsAdded++;
		mv.visitJumpInsn(Opcodes.IF_ICMPNE, label);
		localsAdded++;
		// The field is loaded again because the comparison consumed the first value.
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.GETFIELD, type, fieldName, fieldDesc);
		localsAdded++;
		ASMUtil.visitIntConst(mv, 1);
		localsAdded++;
		mv.visitFieldInsn(Opcodes.PUTFIELD, Type.getInternalName(ThreadLocal.class), "pki$", "I");
		mv.visitLabel(label);
		// Returns stackDepth plus 9, for example 11 for a depth of 2.
		return localsAdded;
	}
}
