package com.welbezo.bugtale.agent.sdk.v1;

/**
 * Units the agent's internal metrics are created with; the name is passed to the bridge.
 */
public enum TakipiSdkMetricUnit {
	NONE,
	NANOSECONDS
}
