package com.takipi.sdk.v1.internal.agent.shared.p7.core.events;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP7Event extends TakipiInternalP1Event {
	TakipiInternalP7EventResult fire(String friendlyMessage, boolean triggerDt, Object[] counts);
}
