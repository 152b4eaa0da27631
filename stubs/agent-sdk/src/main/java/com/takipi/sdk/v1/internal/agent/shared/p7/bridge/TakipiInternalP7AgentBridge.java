package com.takipi.sdk.v1.internal.agent.shared.p7.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP7AgentBridge {
	TakipiInternalP7Event createInternalEvent(String label);
}
