/*
 * Lazily obtains a metric and event reporter and attaches name-value pairs as snapshot data,
 * scoped to analytics and snapshots. Setup runs at most once, and aSD does nothing when setup
 * found no reporter.
 */
package com.welbezo.bugtale.agent.a.d;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.HashSet;

public class AD {

	private volatile static boolean initialized;
	private volatile static boolean available;
	
	private static IMetricAndEventReporter reporter;
	private static HashSet scopes;
	
	private static boolean init() {
		if (initialized) {
			return available;
		}
		
		// Double-checked lock: the volatile flag lets later calls skip the lock, and the second
		// check stops two threads from both initializing.
		synchronized (AD.class) {
			
			if (initialized) {
				return available;
			}
			
			try {
				scopes = new HashSet();
				scopes.add(DataScope.ANALYTICS);
				scopes.add(DataScope.SNAPSHOTS);
							
				reporter = AgentDelegate.getMetricAndEventPublisher();
				
			} catch (Throwable e) {
				LoggerUtil.error("ADC: init failure.", e);
			}
			
			if (reporter == null) {
				LoggerUtil.warn("ADC: no reporter.");
			}
			
			available = (reporter != null);
			
			// Set even on failure, so a missing reporter is not looked up again.
			initialized = true;
		}
		
		return available;
	}
	
	public static void aSD(String propertyName, String propertyValue) {
		
		if (!init()) {
			return;
		}
		
		try {
			// Errors here are logged and not rethrown, so a failed call never reaches the caller.
			reporter.addSnapshotData(propertyName, propertyValue, scopes);
			
		} catch (Throwable e) {
			LoggerUtil.error("AD: aSD failure.", e);
		}
	}
}
