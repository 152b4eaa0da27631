/*
 * Count metric whose increments are added to the per-context total kept by AgentMetric.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;

import java.util.Set;

public class AgentCountMetric extends AgentMetric implements TakipiInternalP1CountMetric {

	public AgentCountMetric(String ownerName, String methodName, long handle, String name, String description, String unit,
			String group, String tag, Set tags) {
		super(ownerName, methodName, handle, name, description, unit, group, tag, tags);
	}

	@Override
	public void increment(TakipiInternalP1Context context, long count) {
		// Each increment is stored as one sample, so increments of 3 and 2 on one context leave
		// {5, 2}: a total of 5 over two calls.
		record(context, count);
	}
}
