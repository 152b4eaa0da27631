/*
 * Adapts an Instrumenter to CallSiteRewriter: method entry calls emitMethodCode and exit calls
 * emitFlagCode, passing only the visitor and stack depth, so type, method and static flag are
 * ignored.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class DelegatingInstrumenter implements CallSiteRewriter {

	private Instrumenter delegate;

	protected DelegatingInstrumenter(Instrumenter inst) {
		delegate = inst;
	}

	@Override
	public final int emitEnter(int stackDepth, MethodVisitor mv, String type, String method) {
		return delegate.emitMethodCode(mv, stackDepth);
	}

	@Override
	public final int emitExit(int stackDepth, MethodVisitor mv, boolean isStatic) {
		return delegate.emitFlagCode(mv, stackDepth);
	}
}
