/*
 * Factories for a context from a class, an event from a name, and six metric kinds, each built
 * from name, description, unit, group and tag.
 */
package com.takipi.sdk.v1.internal.agent.shared.p1.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MinMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP1AgentBridge {
	TakipiInternalP1Context createInternalContext(Class contextClass);

	TakipiInternalP1Event createInternalEvent(String eventName);

	TakipiInternalP1MinMetric createInternalMinMetric(String name, String description, String unit, String group, String tag);

	TakipiInternalP1MaxMetric createInternalMaxMetric(String name, String description, String unit, String group, String tag);

	TakipiInternalP1SumMetric createInternalSumMetric(String name, String description, String unit, String group, String tag);

	TakipiInternalP1CountMetric createInternalCountMetric(String name, String description, String unit, String group, String tag);

	TakipiInternalP1AverageMetric createInternalAverageMetric(String name, String description, String unit, String group, String tag);

	TakipiInternalP1LatestMetric createInternalLatestMetric(String name, String description, String unit, String group, String tag);
}
