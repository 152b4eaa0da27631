package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Stores the located servlet context in the current thread's AmonWebappName field and clears it
 * again.
 */
public abstract class WebappContextInstrumentation extends MethodProvider {
	/**
	 * This runs during field initialization, before subclass constructor bodies, so
	 * createWebappTracker must not read subclass fields.
	 */
	private final CallSiteRewriter webappTracker = this.createWebappTracker();

	protected abstract CallSiteRewriter createWebappTracker();

	@Override
	public final MethodContext transform(MethodContext methodContext) {
		return methodContext.setWrappedVisitor(
				new AdviceResult(methodContext.setEmitter(this.webappTracker).setFrameStateKind(18)));
	}

	/**
	 * Counts only grow, even for pops, so they bound max stack rather than track live depth.
	 */
	protected final int extractWebapp(MethodVisitor methodVisitor, int stackSize) {
		int maxStack;
		maxStack = stackSize;
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, stackSize, "AMN: Going to extract.");
		}

		// The thread is pushed first so the put field step finds it beneath the located value.
		maxStack = this.locateServletContext(methodVisitor,
				maxStack + BytecodeHelper.emitCurrentThread(methodVisitor));
		maxStack += BytecodeHelper.emitThreadPutField(methodVisitor, ContextField.AmonWebappName);
		if (this.computeFrames) {
			maxStack = maxStack + BytecodeHelper.emitCurrentThread(methodVisitor)
					+ BytecodeHelper.emitThreadGetField(methodVisitor, ContextField.AmonWebappName);
			int localVariables = BytecodeHelper.emitPrintObject(methodVisitor, maxStack, "AMN: Servlet context found - ");
			++localVariables;
			// 87 is pop. It discards the field value loaded for the trace.
			methodVisitor.visitInsn(Opcodes.POP);
			maxStack = localVariables;
		}

		return maxStack;
	}

	protected final int endWebappContext(MethodVisitor methodVisitor, int stackSize) {
		int maxStack;
		maxStack = stackSize + BytecodeHelper.emitCurrentThread(methodVisitor);
		++maxStack;
		// 1 is aconst_null. Storing null ends the webapp context on this thread.
		methodVisitor.visitInsn(Opcodes.ACONST_NULL);
		maxStack += BytecodeHelper.emitThreadPutField(methodVisitor, ContextField.AmonWebappName);
		if (this.computeFrames) {
			maxStack = BytecodeHelper.emitPrintLine(methodVisitor, maxStack, "AMN: Ended context of webapp.");
		}

		return maxStack;
	}

	protected abstract int locateServletContext(MethodVisitor methodVisitor, int stackSize);
}
