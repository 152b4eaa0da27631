package com.takipi.sdk.v1.internal.agent.shared.p6.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP6AgentBridge extends TakipiInternalP1AgentBridge {
	TakipiInternalP5Context createInternalContext(Class type, String method, String descriptor);

	TakipiInternalP5Context createInternalContext(String path, String method, String descriptor);

	/** args, for each metric: description, unit, group, tag, tag set. */
	TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args);

	TakipiInternalP1SumMetric createInternalSumMetric(String name, Object[] args);

	TakipiInternalP1AverageMetric createInternalAverageMetric(String name, Object[] args);
}
