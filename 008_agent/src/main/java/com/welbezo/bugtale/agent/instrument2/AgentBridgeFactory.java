/*
 * Builds the bridge for an owner and method name by constructing a P4AgentBridgeImpl from them.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

public final class AgentBridgeFactory {
	public static TakipiInternalP4AgentBridge createBridge(String ownerName, String methodName, boolean useBaseMethodId) {
		return new P4AgentBridgeImpl(ownerName, methodName, true);
	}
}
