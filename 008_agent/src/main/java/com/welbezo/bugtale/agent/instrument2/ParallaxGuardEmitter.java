package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Starts a slow-call measurement with the method's parallax id when the method starts
 * (ParallaxEmitter's guard) and ends it before every exit (its check), on the non-weak fields.
 */
public final class ParallaxGuardEmitter implements CallSiteRewriter {

	private final int id;
	private final String owner;

	public ParallaxGuardEmitter(int id, String owner) {
		this.id = id;
		this.owner = owner;
	}

	@Override
	public final int emitEnter(int count, MethodVisitor adapter, String methodName, String methodDesc) {
		return ParallaxEmitter.emitParallaxGuard(adapter, count, false, id, owner, methodName, methodDesc);
	}

	// On the exceptional exit the Throwable stays beneath the check, which leaves the stack as it was.
	@Override
	public final int emitExit(int count, MethodVisitor adapter, boolean isExceptional) {
		return ParallaxEmitter.emitParallaxCheck(adapter, count, false);
	}
}
