package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.RO;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.concurrent.ConcurrentMap;

/**
 * Injected code reports a servlet context at most once per map entry. It skips everything when
 * RO.dnf is set or the deployment local is null.
 */
public abstract class RobinhoodInstrumentation extends MethodProvider {
	/**
	 * Set during field initialization, before subclass constructor bodies, so createStep must not
	 * read subclass fields.
	 */
	private final ArgEmitter robinhoodStep = this.createStep();

	protected abstract ArgEmitter createStep();

	@Override
	public final MethodContext transform(MethodContext methodContext) {
		return methodContext
				.setWrappedVisitor(new InjectorAdapter(methodContext.setFrameSource(this.robinhoodStep).setFrameStateKind(13)));
	}

	/**
	 * Both paths reach endLabel with the stack as on entry, so frames merge there. The returned
	 * count is an upper bound.
	 */
	protected final int emitRobinhoodStart(MethodVisitor methodVisitor, int stackSize) {
		int maxStack;
		maxStack = stackSize;
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, stackSize, "RO: Robinhood start instrumentation");
		}

		Label endLabel = new Label();
		Label alreadyHandledLabel = new Label();
		++maxStack;
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(RO.class), "dnf", "Z");
		++maxStack;
		// A true dnf flag jumps straight to the end.
		methodVisitor.visitJumpInsn(Opcodes.IFNE, endLabel);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack,
					"RO: Deployment name not found until this moment");
		}

		++maxStack;
		methodVisitor.visitVarInsn(Opcodes.ALOAD, this.getDeploymentSlot());
		++maxStack;
		methodVisitor.visitJumpInsn(Opcodes.IFNULL, endLabel);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack, "RO: Servlet context not null");
		}

		++maxStack;
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(RO.class), "sm",
				"Ljava/util/concurrent/ConcurrentMap;");
		// checkServletsMap must push exactly one value, the map key. The dup_x1 and the pops below
		// rely on it.
		maxStack = this.checkServletsMap(methodVisitor, maxStack);
		++maxStack;
		// [map, key] becomes [key, map, key], saving a key under the containsKey
		// call.
		methodVisitor.visitInsn(Opcodes.DUP_X1);
		++maxStack;
		methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(ConcurrentMap.class), "containsKey",
				"(Ljava/lang/Object;)Z", true);
		++maxStack;
		// Only [key] remains on both branches.
		methodVisitor.visitJumpInsn(Opcodes.IFNE, alreadyHandledLabel);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack,
					"RO: Servlets map doesn't contain this servlet");
		}

		++maxStack;
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(RO.class), "sm",
				"Ljava/util/concurrent/ConcurrentMap;");
		++maxStack;
		// [key, map] becomes [map, key] for put(key, TRUE), which uses up the saved
		// key.
		methodVisitor.visitInsn(Opcodes.SWAP);
		++maxStack;
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;");
		++maxStack;
		methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(ConcurrentMap.class), "put",
				"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
		++maxStack;
		// Drops the previous value that put returns.
		methodVisitor.visitInsn(Opcodes.POP);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack, "RO: New servlet added to servlets map");
		}

		// addServletToMap must push the single argument RO.h takes.
		maxStack = this.addServletToMap(methodVisitor, maxStack);
		++maxStack;
		methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(RO.class), "h", "(Ljava/lang/Object;)V",
				false);

		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack, "RO: Servlet context was being handled");
		}

		++maxStack;
		methodVisitor.visitJumpInsn(Opcodes.GOTO, endLabel);
		methodVisitor.visitLabel(alreadyHandledLabel);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack,
					"RO: Serlvets map already contains this servlet");
		}

		++maxStack;
		// Drops the saved key on the already-present path.
		methodVisitor.visitInsn(Opcodes.POP);
		methodVisitor.visitLabel(endLabel);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack, "RO: Robinhood ended");
		}

		return maxStack;
	}

	protected abstract int addServletToMap(MethodVisitor methodVisitor, int stackSize);

	protected abstract int getDeploymentSlot();

	protected abstract int checkServletsMap(MethodVisitor methodVisitor, int stackSize);
}
