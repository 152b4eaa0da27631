/*
 * Implements the internal bridge by handing out events, metrics and contexts that all carry this
 * bridge's owner name, method name and handle. The handle is obtained once from MH.cc at
 * construction and reused, so every created object shares the same value. The six metric factories
 * differ only in the class they build, and each passes an empty set as the last argument. Contexts
 * also need a slot from MH.cctx, bounded by ContextKeys.getMaxContexts.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MinMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Collections;

public class P1AgentBridgeImpl implements TakipiInternalP1AgentBridge {
	protected final String ownerName;
	protected final String methodName;
	protected final long handle;

	public P1AgentBridgeImpl(String ownerName, String methodName) {
		// The two-argument form passes false as useBaseMethodId.
		this(ownerName, methodName, false);
	}

	public P1AgentBridgeImpl(String ownerName, String methodName, boolean useBaseMethodId) {
		this.ownerName = ownerName;
		this.methodName = methodName;
		// Computed once; the field is final, so a different name or flag needs a new bridge
		// instance.
		this.handle = MH.cc(ownerName, methodName, useBaseMethodId);
	}

	@Override
	public TakipiInternalP1Context createInternalContext(Class contextClass) {
		// The public path passes an empty tag; subclasses can call createContext with a tag of
		// their own.
		return this.createContext(contextClass, "");
	}

	@Override
	public TakipiInternalP1Event createInternalEvent(String eventName) {
		// The event name becomes the entity's tag and is handed to AH.h each time the event fires.
		return new AgentEvent(this.ownerName, this.methodName, this.handle, eventName);
	}

	@Override
	public TakipiInternalP1MinMetric createInternalMinMetric(String name, String description, String unit, String group,
			String tag) {
		// Like the other metric factories, this forwards the five strings unchanged, with
		// Collections.emptySet() as the final argument.
		return new AgentMinMetric(this.ownerName, this.methodName, this.handle, name, description, unit, group, tag,
				Collections.emptySet());
	}

	@Override
	public TakipiInternalP1MaxMetric createInternalMaxMetric(String name, String description, String unit, String group,
			String tag) {
		return new AgentMaxMetric(this.ownerName, this.methodName, this.handle, name, description, unit, group, tag,
				Collections.emptySet());
	}

	@Override
	public TakipiInternalP1SumMetric createInternalSumMetric(String name, String description, String unit, String group,
			String tag) {
		return new AgentSumMetric(this.ownerName, this.methodName, this.handle, name, description, unit, group, tag,
				Collections.emptySet());
	}

	@Override
	public TakipiInternalP1CountMetric createInternalCountMetric(String name, String description, String unit,
			String group, String tag) {
		return new AgentCountMetric(this.ownerName, this.methodName, this.handle, name, description, unit, group, tag,
				Collections.emptySet());
	}

	@Override
	public TakipiInternalP1AverageMetric createInternalAverageMetric(String name, String description, String unit,
			String group, String tag) {
		return new AgentAverageMetric(this.ownerName, this.methodName, this.handle, name, description, unit, group, tag,
				Collections.emptySet());
	}

	@Override
	public TakipiInternalP1LatestMetric createInternalLatestMetric(String name, String description, String unit,
			String group, String tag) {
		return new AgentLatestMetric(this.ownerName, this.methodName, this.handle, name, description, unit, group, tag,
				Collections.emptySet());
	}

	protected TakipiInternalP1Context createContext(Class contextClass, String tag) {
		int contextIndex;
		// The key built from the class and tag is also what AgentContext stores as its tag.
		String className = ContextKeys.buildKey(contextClass, tag);
		int maxContexts = ContextKeys.getMaxContexts();
		// MH.cctx returns -1 when no slot is given within maxContexts; that becomes an unchecked
		// RuntimeException naming the limit, for example "(50)" when the limit is 50.
		if ((contextIndex = MH.cctx(this.handle, className, maxContexts)) == -1) {
			throw new RuntimeException(
					"Maximum number of contexts exceeded for this client (" + maxContexts + ")");
		} else {
			// Any other return value is used directly as the context index.
			return new AgentContext(this.ownerName, this.methodName, this.handle, className, contextIndex);
		}
	}
}
