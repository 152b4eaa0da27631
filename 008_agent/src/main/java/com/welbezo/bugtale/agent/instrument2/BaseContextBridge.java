/*
 * Holds the class name, method descriptor and client handle fixed at construction, and stamps all
 * three onto every metric its factory methods build, so metrics from one bridge share one owner.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Set;

/**
 * Base of the P6/P7 bridges: one client handle per (className, methodDescriptor), and the metrics
 * created from an argument array of description, unit, group, tag and tag set.
 */
public abstract class BaseContextBridge {
	protected final String className;
	protected final String methodDescriptor;
	protected final long clientHandle;

	protected BaseContextBridge(String className, String methodDescriptor) {
		this.className = className;
		this.methodDescriptor = methodDescriptor;
		// The handle is fetched once, in the constructor, and reused by each factory call rather
		// than fetched per metric.
		this.clientHandle = MH.cc(className, methodDescriptor, false);
	}

	public TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args) {
		// args must hold at least five entries in the order description, unit, group, tag, tag
		// set; a shorter array throws ArrayIndexOutOfBoundsException and a non-null entry of
		// another type throws ClassCastException.
		return new AgentCountMetric(className, methodDescriptor, clientHandle, name, (String) args[0],
				(String) args[1], (String) args[2], (String) args[3], (Set) args[4]);
	}

	public TakipiInternalP1SumMetric createInternalSumMetric(String name, Object[] args) {
		return new AgentSumMetric(className, methodDescriptor, clientHandle, name, (String) args[0],
				(String) args[1], (String) args[2], (String) args[3], (Set) args[4]);
	}

	public TakipiInternalP1AverageMetric createInternalAverageMetric(String name, Object[] args) {
		return new AgentAverageMetric(className, methodDescriptor, clientHandle, name, (String) args[0],
				(String) args[1], (String) args[2], (String) args[3], (Set) args[4]);
	}
}
