package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Wraps each method so its try-catch entries reach the next visitor sorted.
 */
public final class TryCatchSortingClassVisitor extends ClassVisitor {
	public TryCatchSortingClassVisitor() {
		super(Opcodes.ASM9);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String description, String signature,
			String[] exceptions) {
		MethodVisitor methodVisitor;
		// A null from the next visitor drops the method, so no wrapper is made.
		if ((methodVisitor = super.visitMethod(access, name, description, signature, exceptions)) == null) {
			return null;
		} else {
			return new TryCatchSortingMethodVisitor(methodVisitor);
		}
	}
}
