/*
 * Entry point of the smartattach tool: it parses arguments, sets up logging and reporting, then
 * attaches or detaches the Bugtale agent in the server installations it finds. The target name
 * picks a set of ServerEnvironmentDetector instances. Each detector adds the ServerEnvironment
 * objects it finds under the target directory, and each environment is then changed in turn and
 * reported with its own success or fail code. Reporting has to be configured before the START
 * report. END is sent whether the run finishes normally, throws, or has an action it does not
 * recognise.
 */
package com.welbezo.bugtale.foundation.smartattach;

import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.environment.glassfish.GlassfishEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.environment.jetty.JettyEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.environment.play.run.PlayRunEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.environment.play.stage.Play2_1StageEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.environment.play.stage.Play2_2_StageEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.environment.tomcat.TomcatEnvironmentDetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SmartAttacher {
	public static final String SMART_ATTACH = "smartattach";
	static final String ATTACH = "attach";
	static final String DETACH = "detach";
	static final String DETECT_ALL = "all";

	public static void main(String[] args) {		
		try {
			// A usage error exits the JVM inside construct, so neither START nor END is sent in
			// that case.
			SmartAttachArgs arguments = SmartAttachArgs.construct(args);
			
			// The log level and reporter settings are applied first, so that every message and
			// report below uses them.
			SmartAttachLogger.setLogLvl(arguments.logLvl);
			if (arguments.backendAddress != null) {
				SmartAttachReporter.setBackendAddress(arguments.backendAddress);
			}
			if (arguments.serviceId != null) {
				SmartAttachReporter.setServiceId(arguments.serviceId);
			}

			// The raw arguments, joined with spaces, go along as extra info.
			SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_START, concat(args));

			// Any other action, including a missing one, does nothing beyond the START and END
			// reports.
			if (ATTACH.equals(arguments.action)) {
				SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_ATTACH);
				attach(arguments.targetEnvironment, arguments.targetDirectory);
			} else if (DETACH.equals(arguments.action)) {
				SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_DETACH);
				detach(arguments.targetEnvironment, arguments.targetDirectory);
			}
		} catch (Throwable t) {
			// An exception from any environment ends the loop in progress, so later environments
			// are left as they were; the message is logged and also reported.
			SmartAttachLogger.error(t.getMessage(), true);
		}

		SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_END);
	}

	/**
	 * Joins the arguments with single spaces, so {"-a", "attach"} becomes "-a attach"; an empty
	 * array gives "".
	 */
	private static String concat(String[] args) {
		if (args.length == 0) {return "";}

		StringBuilder sb = new StringBuilder();	

		sb.append(args[0]);

		for(int i = 1; i < args.length; i++)
		{
			sb.append(' ');
			sb.append(args[i]);
		}
		return sb.toString();
	}

	private static void attach(String targetEnvironment, String targetDirectory) {
		Collection<ServerEnvironment> environments = detectEnvironments(targetEnvironment, targetDirectory);
		doAttach(environments);
	}
	
	
	private static void doAttach(Collection<ServerEnvironment>environments) {
		for (ServerEnvironment environment : environments) {
			SmartAttachLogger.info("Attaching Bugtale to " + environment.toString());

			// The boolean from attachAgent decides which of the environment's codes is reported,
			// and getReportsExtraData is sent along as extra info.
			if (environment.attachAgent()) {
				SmartAttachLogger.info("Bugtale successfully attached to " + environment.toString());
				SmartAttachReporter.report(environment.getAttachSuccessCode(), environment.getReportsExtraData());
			} else {
				SmartAttachLogger.info("Failed to attach Bugtale to " + environment.toString());
				SmartAttachReporter.report(environment.getAttachFailCode(), environment.getReportsExtraData());
			}
		}
	}
	
	private static void detach(String targetEnvironment, String targetDirectory) {
		Collection<ServerEnvironment> environments = detectEnvironments(targetEnvironment, targetDirectory);
		doDetach(environments);
	}

	private static void doDetach(Collection<ServerEnvironment> environments) {
		for (ServerEnvironment environment : environments) {
			SmartAttachLogger.info("Detaching Bugtale from " + environment.toString());

			// Works like doAttach but uses the detach operation and the detach codes.
			if (environment.detachAgent()) {
				SmartAttachLogger.info("Bugtale successfully detached from " + environment.toString());
				SmartAttachReporter.report(environment.getDetachSuccessCode(), environment.getReportsExtraData());
			} else {
				SmartAttachLogger.info("Failed to detach Bugtale from " + environment.toString());
				SmartAttachReporter.report(environment.getDetachFailCode(), environment.getReportsExtraData());
			}
		}
	}

	/**
	 * "all" must match exactly, while the single server names ignore case; "play" adds three
	 * detectors, one for the run layout and two for the stage layouts. The order of the list sets
	 * the order in which environments are processed. An unknown name is logged and reported, and
	 * the result is an empty collection.
	 */
	private static Collection<ServerEnvironmentDetector> getDetectors(String targetEnvironment) {
		Collection<ServerEnvironmentDetector> detectors = new ArrayList<ServerEnvironmentDetector>();	

		if (DETECT_ALL.equals(targetEnvironment)) {
			detectors.add(new TomcatEnvironmentDetector());
			detectors.add(new JettyEnvironmentDetector());
			detectors.add(new PlayRunEnvironmentDetector());
			detectors.add(new Play2_1StageEnvironmentDetector());
			detectors.add(new Play2_2_StageEnvironmentDetector());
			detectors.add(new GlassfishEnvironmentDetector());
		} else if ("tomcat".equalsIgnoreCase(targetEnvironment)) {
			detectors.add(new TomcatEnvironmentDetector());
		} else if ("jetty".equalsIgnoreCase(targetEnvironment)){
			detectors.add(new JettyEnvironmentDetector());
		} else if ("play".equalsIgnoreCase(targetEnvironment)) {
			detectors.add(new PlayRunEnvironmentDetector());
			detectors.add(new Play2_1StageEnvironmentDetector());
			detectors.add(new Play2_2_StageEnvironmentDetector());
		} else if ("glassfish".equalsIgnoreCase(targetEnvironment)) {
			detectors.add(new GlassfishEnvironmentDetector());
		} else {
			SmartAttachLogger.error("Unrecognized server type:"+targetEnvironment, true);
			SmartAttachLogger.error("Available types: tomcat/jetty/play/glassfish");
		}
		
		return detectors;
	}



	private static Collection<ServerEnvironment> detectEnvironments(String targetEnvironment, String targetDirectory) {
		Collection<ServerEnvironmentDetector> detectors = getDetectors(targetEnvironment);
		
		// The detector set is empty only when the server name was not recognised; that case is
		// reported as NO_ENV.
		if (detectors.isEmpty()) {
			SmartAttachLogger.debug("No environments found");
			SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_NO_ENV);
			return Collections.emptyList();
		}

		Collection<ServerEnvironment> result = new ArrayList<>();
		
		for (ServerEnvironmentDetector detector : detectors) {
			result.addAll(detector.detectEnvironments(targetDirectory));
		}

		// Finding no environments is only logged, not reported, and the empty result makes the
		// attach and detach loops do nothing.
		if (result.isEmpty()) {
			SmartAttachLogger.info("No server environment detected");
		}
		
		return result;
	}
}
