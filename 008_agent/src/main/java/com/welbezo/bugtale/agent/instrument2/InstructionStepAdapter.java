/*
 * Adapts a RobinhoodInstrumentationImpl to ArgEmitter: emit swaps the argument order and returns
 * the stack size computed by emitRobinhoodStart.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class InstructionStepAdapter implements ArgEmitter {
	private RobinhoodInstrumentationImpl delegate;

	protected InstructionStepAdapter(RobinhoodInstrumentationImpl delegate) {
		this.delegate = delegate;
	}

	@Override
	public final int emit(int stackSize, MethodVisitor methodVisitor) {
		return this.delegate.emitRobinhoodStart(methodVisitor, stackSize);
	}
}
