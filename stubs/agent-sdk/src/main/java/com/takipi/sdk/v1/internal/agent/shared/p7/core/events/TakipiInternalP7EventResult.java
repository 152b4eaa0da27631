package com.takipi.sdk.v1.internal.agent.shared.p7.core.events;

/** Stand-in for the SDK interface of the same name that the agent implements and calls; only the members the agent uses. */
public interface TakipiInternalP7EventResult {
	boolean hasSnapshotUrl();

	String getSnapshotUrl();
}
