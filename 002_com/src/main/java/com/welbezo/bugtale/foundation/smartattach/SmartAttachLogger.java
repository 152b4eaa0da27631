/*
 * Console logger with one process-wide threshold that starts at error. A message prints only when
 * its level is at or above the threshold. Error lines go to stderr and can also be forwarded to
 * SmartAttachReporter.
 */
package com.welbezo.bugtale.foundation.smartattach;

public class SmartAttachLogger {
	public static final int SMART_LOG_LVL_DEBUG = 0;
	public static final int SMART_LOG_LVL_INFO = 1;
	public static final int SMART_LOG_LVL_WARN = 2;
	public static final int SMART_LOG_LVL_ERROR = 3;
	
	private static int logLvl = 3;
	
	public static void setLogLvl(int newLvl) {
		// Clamps the level into 0..3, so 7 becomes 3 and -2 becomes 0.
		logLvl = Math.min(SMART_LOG_LVL_ERROR, Math.max(SMART_LOG_LVL_DEBUG, newLvl));
	}
	
	public static void debug(String s) {
		if (logLvl <= SMART_LOG_LVL_DEBUG) {
			System.out.println("DEBUG:\t" + s);
		}
	}
	public static void info(String s) {
		if (logLvl <= SMART_LOG_LVL_INFO) {
			System.out.println("INFO: \t" + s);
		}
	}

	public static void warn(String s) {
		if (logLvl <= SMART_LOG_LVL_WARN) {
			System.out.println("WARN: \t" + s);
		}
	}

	public static void error(String s) {
		error(s, false);
	}
	public static void error(String s, boolean report) {
		if (logLvl <= SMART_LOG_LVL_ERROR) {
			System.err.println("ERROR:\t" + s);
		}
		// Forwarding happens whatever the threshold is.
		if (report) {
			SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_ERROR, s);
		}
	}
}
