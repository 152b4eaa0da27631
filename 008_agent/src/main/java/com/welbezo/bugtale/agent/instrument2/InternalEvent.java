/*
 * An event that, when fired, passes its owner name, method name and tag, together with the
 * caller's message, trigger flag and counts, to AH.h. It wraps the key and value returned there in
 * an EventResult. toString prefixes the inherited text with "Event: ".
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.AH;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class InternalEvent extends AgentEvent implements TakipiInternalP7Event {

	public InternalEvent(String className, String methodDescriptor, long resolved, String label) {
		super(className, methodDescriptor, resolved, label);
	}

	@Override
	public final TakipiInternalP7EventResult fire(String friendlyMessage,
	                                              boolean triggerDt,
	                                              Object[] counts)
	{
		AH.AHR lookup =
			AH.h(
				getOwnerName(),
				getMethodName(),
				getTag(),
				friendlyMessage,
				triggerDt,
				counts);

		return new EventResult(lookup.key, lookup.value);
	}

	@Override
	public final String toString() {
		return "Event: " + super.toString();
	}
}
