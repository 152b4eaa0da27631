package com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP1AverageMetric {
	void update(TakipiInternalP1Context context, double value);
}
