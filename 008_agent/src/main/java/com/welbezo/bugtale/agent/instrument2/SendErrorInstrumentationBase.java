/*
 * Base for sendError instrumentations: transform installs the step from createStep as the frame
 * source of an InjectorAdapter, and subclasses emit the argument loads and the hook call.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class SendErrorInstrumentationBase extends MethodProvider {
	/**
	 * createStep runs during this class's construction, before subclass fields are set.
	 */
	private final ArgEmitter step = this.createStep();

	@Override
	public final MethodContext transform(MethodContext methodContext) {
		return methodContext.setWrappedVisitor(new InjectorAdapter(methodContext.setFrameSource(this.step).setFrameStateKind(7)));
	}

	protected abstract ArgEmitter createStep();

	protected abstract int loadStatusArg(MethodVisitor methodVisitor, int stackSize);

	protected abstract int loadMessageArg(MethodVisitor methodVisitor, int stackSize);

	protected abstract int emitStatusHook(MethodVisitor methodVisitor, int stackSize);
}
