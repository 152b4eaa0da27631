/*
 * Runs one kind of server detection and reports what it finds. A subclass either validates a
 * single given path through createEnvironmentIfValid or searches by itself through
 * doDetectEnvironments. detectEnvironments wraps both and reports each environment it finds with
 * that environment's detection code and extra data.
 */
package com.welbezo.bugtale.foundation.smartattach.environment;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.SmartAttachReporter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public abstract class ServerEnvironmentDetector {

	protected abstract ServerEnvironment createEnvironmentIfValid(File candidateServerDirectory);
	
	protected abstract Collection<ServerEnvironment> doDetectEnvironments(String optionalPath);
	
	protected abstract String getName();
	
	public Collection<ServerEnvironment> detectEnvironments(String optionalPath) {
		SmartAttachLogger.debug("Attempting " + getName() + " detection...");
		Collection<ServerEnvironment> res;
		
		try {
			// A non-null path skips the subclass search entirely, so only that directory is
			// checked and the result holds at most one environment.
			if(optionalPath != null) {
				ServerEnvironment env = createEnvironmentIfValid(new File(optionalPath));

				if(env != null) {
					res = Collections.singleton(env);
				} else {
					res = Collections.emptyList();
				}
			} else {
				res = doDetectEnvironments(optionalPath);
			}
			
		} catch(Throwable t) {
			// Catching Throwable keeps even errors from escaping; the failure is logged and counts
			// as finding nothing.
			SmartAttachLogger.error(t.getMessage(), true);
			res = Collections.emptyList();
		}

		if(res.isEmpty()) {
			SmartAttachLogger.debug("Found no " + getName() + " environments");
		} else {
			for(ServerEnvironment se : res) {
				SmartAttachLogger.debug("Found " + se.toString());
				SmartAttachReporter.report(se.getDetectionCode(), se.getReportsExtraData());
			}
		}


		return res;
	}
	
}
