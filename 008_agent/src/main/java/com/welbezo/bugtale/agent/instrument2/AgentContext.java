/*
 * Context object whose tag holds the context key and whose index is the value obtained from
 * MH.cctx in P1AgentBridgeImpl.createContext.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;

public class AgentContext extends AgentBridgeTaggedEntity implements TakipiInternalP1Context {
	private final int contextIndex;

	public AgentContext(String ownerName, String methodName, long handle, String tag, int contextIndex) {
		super(ownerName, methodName, handle, tag);
		this.contextIndex = contextIndex;
	}

	public final int getContextIndex() {
		return this.contextIndex;
	}

	@Override
	public String toString() {
		// Prints, for example, "Context: Foo bar key".
		return "Context: " + super.toString();
	}
}
