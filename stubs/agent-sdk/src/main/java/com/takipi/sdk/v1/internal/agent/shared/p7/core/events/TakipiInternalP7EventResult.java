package com.takipi.sdk.v1.internal.agent.shared.p7.core.events;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

/**
 * Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses.
 * A P7 event's result is a P1 event result too: the agent's P7 event overrides its P1 event's fire.
 */
public interface TakipiInternalP7EventResult extends TakipiInternalP1EventResult {
	boolean hasSnapshotUrl();

	String getSnapshotUrl();
}
