/*
 * Adapts a SendErrorInstrumentation to ArgEmitter by forwarding emit to emitStatusHook with the
 * arguments swapped and returning its stack size.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class SendErrorStepAdapter implements ArgEmitter {
	private SendErrorInstrumentation delegate;

	protected SendErrorStepAdapter(SendErrorInstrumentation delegate) {
		this.delegate = delegate;
	}

	@Override
	public final int emit(int stackSize, MethodVisitor methodVisitor) {
		return this.delegate.emitStatusHook(methodVisitor, stackSize);
	}
}
