package com.welbezo.bugtale.agent.sdk.v1;

import com.welbezo.bugtale.agent.instrument2.ContextBridge;
import com.welbezo.bugtale.agent.instrument2.EventBridge;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;

/**
 * Creates the bridges the agent's own hooks use for internal contexts, metrics and events.
 */
public class TakipiSdkInterface {

	public static TakipiInternalP6AgentBridge createP6Bridge(String appName, String clientId) {
		return new ContextBridge(appName, clientId);
	}

	public static TakipiInternalP7AgentBridge createP7Bridge(String appName, String clientId) {
		return new EventBridge(appName, clientId);
	}
}
