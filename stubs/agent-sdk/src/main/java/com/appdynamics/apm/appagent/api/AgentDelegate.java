package com.appdynamics.apm.appagent.api;

/**
 * Stand-in for the AppDynamics agent's delegate (not in the served agent-api jar). The AppDynamics
 * agent, when present, registers its reporter here; without it there is none and callers get null.
 */
public class AgentDelegate {
	private static volatile IMetricAndEventReporter publisher;

	public static void setMetricAndEventPublisher(IMetricAndEventReporter reporter) {
		publisher = reporter;
	}

	public static IMetricAndEventReporter getMetricAndEventPublisher() {
		return publisher;
	}
}
