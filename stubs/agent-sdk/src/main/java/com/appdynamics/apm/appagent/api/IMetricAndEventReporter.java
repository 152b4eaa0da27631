package com.appdynamics.apm.appagent.api;

import java.util.Set;

/** Stand-in for the AppDynamics agent's reporter interface (not in the served agent-api jar); only the member the agent calls. */
public interface IMetricAndEventReporter {
	void addSnapshotData(String key, String value, Set<DataScope> scopes);
}
