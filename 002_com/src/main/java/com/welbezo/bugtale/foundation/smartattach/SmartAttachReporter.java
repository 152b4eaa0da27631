/*
 * Sends numeric smart-attach status codes to a backend over HTTP GET, tagged with a coarse OS
 * label and an optional service id. Callers set the backend address and service id through static
 * setters, and reporting does nothing until an address is set. Each report builds a query string
 * and opens a connection with short timeouts. It opens and closes the response stream without
 * reading it, and counts failures so that reporting stops after two. All state is static and
 * shared by every caller in the JVM.
 */
package com.welbezo.bugtale.foundation.smartattach;

import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SmartAttachReporter {
	/**
	 * Values sent as the status parameter: 400–407 are general lifecycle events, 410–416 are
	 * marker-file outcomes, and from 420 up each server kind has its own block, starting with a
	 * DETECTED code followed by attach and detach results.
	 */
	public static final int SMARTATTACH_BOOT = 400;
	public static final int SMARTATTACH_START = 401;
	public static final int SMARTATTACH_END = 402;
	public static final int SMARTATTACH_ERROR = 403;
	public static final int SMARTATTACH_ATTACH = 404;
	public static final int SMARTATTACH_DETACH = 405;
	public static final int SMARTATTACH_NO_ENV = 406;
	public static final int SMARTATTACH_INVALID = 407;

	public static final int SMARTATTACH_ALREADY_ATTACHED = 410;
	public static final int SMARTATTACH_ATTACH_FILE_MISSING = 411;
	public static final int SMARTATTACH_ATTACH_WRITE_ERROR = 412;
	public static final int SMARTATTACH_ATTACH_NO_MARKER = 413;
	public static final int SMARTATTACH_DETACH_FILE_MISSING = 414;
	public static final int SMARTATTACH_DETACH_WRITE_ERROR = 415;
	public static final int SMARTATTACH_DETACH_NO_MARKERS = 416;

	public static final int SMARTATTACH_TOMCAT_SHELL_DETECTED = 420;
	public static final int SMARTATTACH_TOMCAT_SHELL_CREATE_SETENV = 421;
	public static final int SMARTATTACH_TOMCAT_SHELL_ATTACH_SUCCESS = 422;
	public static final int SMARTATTACH_TOMCAT_SHELL_ATTACH_FAIL = 423;
	public static final int SMARTATTACH_TOMCAT_SHELL_DETACH_SUCCESS = 424;
	public static final int SMARTATTACH_TOMCAT_SHELL_DETACH_FAIL = 425;
	public static final int SMARTATTACH_TOMCAT_SHELL_DETACH_NO_ENV = 426;


	public static final int SMARTATTACH_TOMCAT_CONF_DETECTED = 430;
	public static final int SMARTATTACH_TOMCAT_CONF_ATTACH_SUCCESS = 431;
	public static final int SMARTATTACH_TOMCAT_CONF_ATTACH_FAIL = 432;
	public static final int SMARTATTACH_TOMCAT_CONF_DETACH_SUCCESS = 433;
	public static final int SMARTATTACH_TOMCAT_CONF_DETACH_FAIL = 434;
	
	public static final int SMARTATTACH_TOMCAT_SERVICE_DETECTED = 435;
	public static final int SMARTATTACH_TOMCAT_SERVICE_ATTACH_SUCCESS = 436;
	public static final int SMARTATTACH_TOMCAT_SERVICE_ATTACH_FAIL = 437;
	public static final int SMARTATTACH_TOMCAT_SERVICE_DETACH_SUCCESS = 438;
	public static final int SMARTATTACH_TOMCAT_SERVICE_DETACH_FAIL = 439;

	public static final int SMARTATTACH_PLAY_RUN_DETECTED = 445;
	public static final int SMARTATTACH_PLAY_RUN_ATTACH_SUCCESS = 446;
	public static final int SMARTATTACH_PLAY_RUN_ATTACH_FAIL = 447;
	public static final int SMARTATTACH_PLAY_RUN_DETACH_SUCCESS = 448;
	public static final int SMARTATTACH_PLAY_RUN_DETACH_FAIL = 449;

	public static final int SMARTATTACH_JETTY6_DETECTED = 450;
	public static final int SMARTATTACH_JETTY6_ATTACH_SUCCESS = 451;
	public static final int SMARTATTACH_JETTY6_ATTACH_FAIL = 452;
	public static final int SMARTATTACH_JETTY6_DETACH_SUCCESS = 453;
	public static final int SMARTATTACH_JETTY6_DETACH_FAIL = 454;
	
	public static final int SMARTATTACH_JETTY789_DETECTED = 455;
	public static final int SMARTATTACH_JETTY789_ATTACH_SUCCESS = 456;
	public static final int SMARTATTACH_JETTY789_ATTACH_FAIL = 457;
	public static final int SMARTATTACH_JETTY789_DETACH_SUCCESS = 458;
	public static final int SMARTATTACH_JETTY789_DETACH_FAIL = 459;
	
	public static final int SMARTATTACH_GLASSFISH_DETECTED = 460;
	public static final int SMARTATTACH_GLASSFISH_ATTACH_SUCCESS = 461;
	public static final int SMARTATTACH_GLASSFISH_ATTACH_FAIL = 462;
	public static final int SMARTATTACH_GLASSFISH_DETACH_SUCCESS = 463;
	public static final int SMARTATTACH_GLASSFISH_DETACH_FAIL = 464;
	public static final int SMARTATTACH_GLASSFISH_NO_DOMAINS = 465;
	
	public static final int SMARTATTACH_PLAY_2_2_STAGE_DETECTED = 470;
	public static final int SMARTATTACH_PLAY_2_2_STAGE_ATTACH_SUCCESS = 471;
	public static final int SMARTATTACH_PLAY_2_2_STAGE_ATTACH_FAIL = 472;
	public static final int SMARTATTACH_PLAY_2_2_STAGE_DETACH_SUCCESS = 473;
	public static final int SMARTATTACH_PLAY_2_2_STAGE_DETACH_FAIL = 474;
	
	public static final int SMARTATTACH_PLAY_2_1_STAGE_DETECTED = 475;
	public static final int SMARTATTACH_PLAY_2_1_STAGE_ATTACH_SUCCESS = 476;
	public static final int SMARTATTACH_PLAY_2_1_STAGE_ATTACH_FAIL = 477;
	public static final int SMARTATTACH_PLAY_2_1_STAGE_DETACH_SUCCESS = 478;
	public static final int SMARTATTACH_PLAY_2_1_STAGE_DETACH_FAIL = 479;


	/**
	 * Set once by the static initializer to one of three labels, with any OS that is neither
	 * Windows nor Mac falling back to "nix".
	 */
	private static String os;
	private static String serviceId = null;
	private static String backendAddress = null;
	/**
	 * Never reset, so once two reports have failed, every later report returns at once for the
	 * rest of the process.
	 */
	private static int reportFailCount = 0;
	
	static {
		if (OSUtil.isWindows()) {
			os = "win"; 
		} else if (OSUtil.isMac()) {
			os = "osx";
		} else {
			os = "nix";
		}
	}
	
	/**
	 * The id is appended to the query as sid without URL encoding, and a null id simply omits the
	 * parameter.
	 */
	public static void setServiceId(String id) {
		serviceId = id;
		SmartAttachLogger.info("Using service id "+id+" for reports");
	}
	
	/**
	 * The address is joined directly to "service/ir?", so it needs a trailing slash; for example,
	 * base "B/" yields "B/service/ir?status=...".
	 */
	public static void setBackendAddress(String address) {
		backendAddress = address;
		SmartAttachLogger.info("Using "+address+" for reports");
	}
	
	/**
	 * Passing null extra info leaves the es parameter out of the query.
	 */
	public static void report(int code) {
		report(code, null);
	}
	
	public static void report(int code, String extraInfo) {
		//No URL or too many failed reports - don't try to report
		if (backendAddress == null || reportFailCount >= 2) {
			return;
		}

		HttpURLConnection connection;
		
		try {
			StringBuilder sb = new StringBuilder();
			// For example, code 401 on a Mac with service id abc and no extra info builds
			// "status=401&os=osx&sid=abc".
			sb.append("status="); sb.append(code);
			sb.append("&os="); sb.append(os);
			
			if (serviceId != null) {
				sb.append("&sid="); sb.append(serviceId);
			}
			
			if (extraInfo != null) {
				// Only the free-text extra info is URL-encoded; "UTF8" is a charset alias that
				// Java accepts.
				sb.append("&es=");sb.append(URLEncoder.encode(extraInfo, "UTF8"));
			}
			
			URL url = new URL(backendAddress + "service/ir?" + sb.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("charset", "utf-8");
			// The connect and read phases are each bounded here, to 3 seconds.
			connection.setConnectTimeout(3 * 1000);	
			connection.setReadTimeout(3 * 1000);
			// Asking for the input stream is what actually sends the request, and an HTTP error
			// status makes this call throw, which counts as a failed report.
			InputStream in = connection.getInputStream();
            in.close();
		} catch (Throwable t) {
			reportFailCount++;
		}
	}	
}
