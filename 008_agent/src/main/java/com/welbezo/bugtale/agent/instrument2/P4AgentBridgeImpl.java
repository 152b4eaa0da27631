/*
 * Adapts the P4 bridge calls to what P1AgentBridgeImpl already provides. A tagged context goes
 * straight to the inherited createContext. A count metric is built by unpacking the argument array
 * into the inherited five-argument overload.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

/**
 * The P4 bridge: tagged contexts, and count metrics from an argument array of description, unit,
 * group and tag.
 */
public class P4AgentBridgeImpl extends P1AgentBridgeImpl implements TakipiInternalP4AgentBridge {

	public P4AgentBridgeImpl(String ownerName, String methodName, boolean useBaseMethodId) {
		super(ownerName, methodName, useBaseMethodId);
	}

	@Override
	public TakipiInternalP1Context createInternalContext(Class contextClass, String tag) {
		return this.createContext(contextClass, tag);
	}

	@Override
	public TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args) {
		// Reads args[0] through args[3] as Strings in that order. An array shorter than four
		// throws ArrayIndexOutOfBoundsException, a non-String entry throws ClassCastException, and
		// entries past the fourth are ignored.
		return this.createInternalCountMetric(name, (String) args[0], (String) args[1], (String) args[2],
				(String) args[3]);
	}
}
