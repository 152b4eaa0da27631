package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.AH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public class AgentEvent extends AgentBridgeTaggedEntity implements TakipiInternalP1Event {
	public AgentEvent(String ownerName, String methodName, long handle, String eventName) {
		super(ownerName, methodName, handle, eventName);
	}

	@Override
	public TakipiInternalP1EventResult fire(String exceptionType, boolean rethrow, Object[] data) {
		// Tag is the event name. Only result.key is kept, and a null key gives a result without a
		// snapshot.
		AH.AHR result = AH.h(this.getOwnerName(), this.getMethodName(),
				this.getTag(), exceptionType, rethrow, data);
		return new AgentEventResult(result.key);
	}

	@Override
	public String toString() {
		return "Event: " + super.toString();
	}
}
