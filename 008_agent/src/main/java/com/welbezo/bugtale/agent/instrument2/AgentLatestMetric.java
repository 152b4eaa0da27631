/*
 * Latest-value metric that only hands its creation data to AgentMetric and adds no recording
 * method of its own, so it exposes only inherited members.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;

import java.util.Set;

public class AgentLatestMetric extends AgentMetric implements TakipiInternalP1LatestMetric {

	public AgentLatestMetric(String ownerName, String methodName, long handle, String name, String description, String unit,
			String group, String tag, Set tags) {
		super(ownerName, methodName, handle, name, description, unit, group, tag, tags);
	}
}
