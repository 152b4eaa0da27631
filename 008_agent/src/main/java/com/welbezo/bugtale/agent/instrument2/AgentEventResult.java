/*
 * Holds the snapshot id produced by firing an event; a null id means there is no snapshot, and
 * hasSnapshot then returns false.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public class AgentEventResult implements TakipiInternalP1EventResult {
	private final String snapshotId;

	public AgentEventResult(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	@Override
	public boolean hasSnapshot() {
		return this.getSnapshotId() != null;
	}

	@Override
	public String getSnapshotId() {
		return this.snapshotId;
	}
}
