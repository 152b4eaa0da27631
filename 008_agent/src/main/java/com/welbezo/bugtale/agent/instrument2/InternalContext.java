package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

/**
 * A context created through a P6 bridge; CCU keeps it as an AgentContext by its index.
 */
public class InternalContext extends AgentContext implements TakipiInternalP5Context {

	public InternalContext(String className, String methodDescriptor, long handle, String key, int contextIndex) {
		super(className, methodDescriptor, handle, key, contextIndex);
	}
}
