package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;

import java.util.Set;

public class AgentAverageMetric extends AgentMetric implements TakipiInternalP1AverageMetric {

	public AgentAverageMetric(String ownerName, String methodName, long handle, String name, String description, String unit,
			String group, String tag, Set tags) {
		super(ownerName, methodName, handle, name, description, unit, group, tag, tags);
	}

	/** The average is the recorded total over the sample count. */
	@Override
	public void update(TakipiInternalP1Context context, double value) {
		record(context, (long) value);
	}
}
