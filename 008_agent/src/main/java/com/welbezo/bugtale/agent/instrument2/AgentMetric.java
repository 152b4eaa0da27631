package com.welbezo.bugtale.agent.instrument2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the agent's internal metrics: what the metric was created with, and its values per
 * context (value, sample count).
 */
public abstract class AgentMetric extends AgentBridgeTaggedEntity {
	protected final String name;
	protected final String description;
	protected final String unit;
	protected final String group;
	protected final Set tags;
	private final ConcurrentHashMap<Object, long[]> values = new ConcurrentHashMap<Object, long[]>();

	protected AgentMetric(String ownerName, String methodName, long handle, String name, String description,
			String unit, String group, String tag, Set tags) {
		super(ownerName, methodName, handle, tag);
		this.name = name;
		this.description = description;
		this.unit = unit;
		this.group = group;
		this.tags = tags;
	}

	protected final void record(Object context, long value) {
		long[] entry = values.computeIfAbsent(context, k -> new long[2]);
		synchronized (entry) {
			entry[0] += value;
			entry[1]++;
		}
	}

	/** Returns {total, samples} for the context, or null if nothing was recorded. */
	public final long[] get(Object context) {
		long[] entry = values.get(context);
		if (entry == null) {
			return null;
		}
		synchronized (entry) {
			return entry.clone();
		}
	}
}
