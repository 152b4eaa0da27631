package com.takipi.sdk.v1.internal.agent.shared.p4.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP4AgentBridge {
	TakipiInternalP1Context createInternalContext(Class contextClass, String tag);

	/** args: description, unit, group, tag, tag set. */
	TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args);
}
