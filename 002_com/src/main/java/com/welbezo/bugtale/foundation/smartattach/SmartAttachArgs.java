/*
 * Turns the command-line array into an immutable bundle of options that SmartAttacher.main reads
 * once. construct walks the array flag by flag and takes the value for -a, -e, -d, -k and -b from
 * the element that follows. An unknown flag, a flag with no value after it, or an empty array ends
 * the process through exitWithUsage.
 */
package com.welbezo.bugtale.foundation.smartattach;

public class SmartAttachArgs {

	public final String action;
	public final String targetEnvironment;
	public final String targetDirectory;
	public final String backendAddress;
	public final String serviceId;
	public final int logLvl;	

	public SmartAttachArgs(String action, String targetEnvironment, String targetDirectory,
			String backendAddress, String serviceId, int logLvl) {
		this.action = action;
		this.targetEnvironment = targetEnvironment;
		this.targetDirectory = targetDirectory;
		this.backendAddress = backendAddress;
		this.serviceId = serviceId;
		this.logLvl = logLvl;
	}

	/**
	 * Prints the usage text, sends SMARTATTACH_INVALID through the reporter and exits with status
	 * 1, so control never returns to the caller.
	 */
	public static void exitWithUsage() {
		System.out.println("Usage: smartattach [-v] [-a action] [-e target server] [-d target directory] [-k serviceId]");
		System.out.println("       action            "+SmartAttacher.ATTACH+" | "+SmartAttacher.DETACH);
		System.out.println("       target server     tomcat | jetty | play | glassfish | "+SmartAttacher.DETECT_ALL);

		SmartAttachReporter.report(SmartAttachReporter.SMARTATTACH_INVALID);
		System.exit(1);
		
	}
	/**
	 * Defaults are environment "all", log level error and null for every other field; -v lowers
	 * the threshold to info so more is printed.
	 */
	public static SmartAttachArgs construct(String[] args) {
		if (args.length == 0) {
			exitWithUsage();
		}
		String action = null;
		String targetEnvironment = SmartAttacher.DETECT_ALL;
		String targetDirectory = null;
		String serviceId = null;
		String backendAddress = null;
		int logLvl = SmartAttachLogger.SMART_LOG_LVL_ERROR;

		String cur;
		// Scanning starts at index 1, so args[0] is never read as a flag or a value.
		int index = 1;

		while(index < args.length)	{
			cur = args[index];
			if ("-v".equals(cur)) {
				logLvl = SmartAttachLogger.SMART_LOG_LVL_INFO;
			} else if ("-a".equals(cur)) {
				if (index+1 < args.length) {
					// The pre-increment takes the value, and the index++ at the end of the loop
					// then steps past it; for example {x, "-a", "attach"} sets action to "attach"
					// and the loop ends at index 3.
					action = args[++index];
				} else {
					exitWithUsage();
				}
			} else if ("-e".equals(cur)) {
				if (index+1 < args.length) {
					targetEnvironment = args[++index];
				} else {
					exitWithUsage();
				}
			} else if ("-d".equals(cur)) {
				if (index+1 < args.length) {
					targetDirectory = args[++index];
				} else {
					exitWithUsage();
				}
			} else if ("-k".equals(cur)) {
				if (index+1 < args.length) {
					serviceId = args[++index];
				} else {
					exitWithUsage();
				}
			} else if ("-b".equals(cur)) {
				if (index+1 < args.length) {
					backendAddress = args[++index];
				} else {
					exitWithUsage();
				}
			} else {
				exitWithUsage();
			}
			index++;
		}
		
		return new SmartAttachArgs(action, targetEnvironment, targetDirectory, backendAddress, serviceId, logLvl);
	}
}
