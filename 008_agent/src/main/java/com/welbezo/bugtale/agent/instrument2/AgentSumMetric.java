package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Set;

public class AgentSumMetric extends AgentMetric implements TakipiInternalP1SumMetric {

	public AgentSumMetric(String ownerName, String methodName, long handle, String name, String description, String unit,
			String group, String tag, Set tags) {
		super(ownerName, methodName, handle, name, description, unit, group, tag, tags);
	}

	@Override
	public void add(TakipiInternalP1Context context, double value) {
		record(context, (long) value);
	}
}
