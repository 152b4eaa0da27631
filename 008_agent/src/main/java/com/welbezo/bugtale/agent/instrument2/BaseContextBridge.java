package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Set;

/**
 * Base of the P6/P7 bridges: one client handle per (className, methodDescriptor), and the metrics
 * created from an argument array of description, unit, group, tag and tag set. A P6 bridge is a
 * P1 one (CCU.cC takes DH.br as such), so the P1 members come from P1AgentBridgeImpl.
 */
public abstract class BaseContextBridge extends P1AgentBridgeImpl {
	protected final String className;
	protected final String methodDescriptor;
	protected final long clientHandle;

	protected BaseContextBridge(String className, String methodDescriptor) {
		super(className, methodDescriptor);
		this.className = className;
		this.methodDescriptor = methodDescriptor;
		this.clientHandle = this.handle;
	}

	public TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args) {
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
