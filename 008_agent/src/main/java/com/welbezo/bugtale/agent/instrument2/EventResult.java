/*
 * Pairs the error key kept by AgentEventResult with a snapshot URL; hasSnapshotUrl checks only for
 * null, so an empty URL still counts as present.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class EventResult extends AgentEventResult implements TakipiInternalP7EventResult {

	private final String snapshotUrl;

	public EventResult(String errorKey, String snapshotUrl) {
		super(errorKey);
		this.snapshotUrl = snapshotUrl;
	}

	@Override
	public final boolean hasSnapshotUrl() {
		return (getSnapshotUrl() != null);
	}

	@Override
	public final String getSnapshotUrl() {
		return snapshotUrl;
	}
}
