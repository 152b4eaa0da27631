/*
 * Finds Tomcat installs on the local machine by three routes and turns each candidate directory
 * into an environment object. Fixed per-OS parent folders are scanned for subfolders named like
 * tomcat. Running processes whose command line mentions tomcat are parsed for the folder holding
 * bin/bootstrap.jar. On Windows, service registry values are also counted. Every directory
 * candidate goes through createTomcatEnvironmentIfValid, which picks the shell or conf variant or
 * rejects the folder; the service route builds its environment directly.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.tomcat;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironmentDetector;
import com.welbezo.bugtale.foundation.util.Filter;
import com.welbezo.bugtale.foundation.util.OSUtil;
import com.welbezo.bugtale.foundation.util.WinOSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TomcatEnvironmentDetector extends ServerEnvironmentDetector {

	private static final String DEFAULT_LINUX_USR_ROOT = "/usr/share";
	private static final String DEFAULT_LINUX_OPT_ROOT = "/opt";

	private static final String DEFAULT_OSX_USR_ROOT = "/usr/local";
	private static final String DEFAULT_OSX_LIBRARY_ROOT = "/Library";

	private static final String DEFAULT_WIN_C_ROOT = "C:\\";
	private static final String DEFAULT_WIN_C_DEV_ROOT = "C:\\Dev\\";
	
	private static final String COMPRESSED_TOMCAT5_JAR = "server/lib/catalina.jar";
	private static final String COMPRESSED_TOMCAT67_JAR = "lib/catalina.jar";

	private static final String COMPRESSED_CONF_DIR = "conf";

	private static final String COMPRESSED_UNIX_STARTUP = "bin/catalina.sh";
	private static final String COMPRESSED_WIN_STARTUP = "bin\\catalina.bat";
	
	private static final String DEFAULT_SERVICE_ROOT = "C:\\Program Files\\Apache Software Foundation";
	
	/**
	 * Captures everything between the previous whitespace and bin/bootstrap.jar; for '-classpath
	 * /opt/tomcat/bin/bootstrap.jar', group 1 is '/opt/tomcat/'.
	 */
	private static final Pattern UNIX_TOMCAT_PROCESS_PATTERN =
		Pattern.compile("(?i)([^\\s]+)bin/bootstrap\\.jar");
	
	/**
	 * Needs -cp or -classpath before a drive-letter path; for '-cp C:\tomcat\bin\bootstrap.jar',
	 * group 2 is 'C:\tomcat\', because the lazy match stops at the first bin\bootstrap.jar after
	 * the drive.
	 */
	private static final Pattern WIN_TOMCAT_PROCESS_PATTERN =
		Pattern.compile("\"?(?i)(-cp|-classpath).*?([A-Za-z]\\:\\\\.*?)bin\\\\bootstrap\\.jar");
	
	/**
	 * Matches whole file names case-insensitively, e.g. tomcat.conf or Tomcat7.conf, but not
	 * server.conf.
	 */
	private static final Pattern CONF_FILE_PATTERN = Pattern.compile("(?i)^tomcat.*\\.conf$");
	
	@Override
	protected String getName() {
		return "tomcat";
	}
	
	@Override
	protected Collection<ServerEnvironment> doDetectEnvironments(String targetDirectory) {
		
		// A set, so an install reached both from a default folder and from a running process is
		// kept once; this relies on the environments' equals and hashCode over their root
		// directory.
		Collection<ServerEnvironment> result = new HashSet<ServerEnvironment>();

		Collection<ServerEnvironment> defaultTomcatEnvironments = searchTomcatDefaultDirs();
		result.addAll(defaultTomcatEnvironments);

		Collection<ServerEnvironment> tomcatProcessEnvironments = searchTomcatProcess();
		result.addAll(tomcatProcessEnvironments);

		if (OSUtil.isWindows()) {
			Collection<ServerEnvironment> tomcatServiceEnvironments = searchTomcatServices();
			result.addAll(tomcatServiceEnvironments);
		}

		return result;
	}

	@Override
	protected ServerEnvironment createEnvironmentIfValid(File dir) {
		return createTomcatEnvironmentIfValid(dir);
	}

	private static Collection<ServerEnvironment> searchTomcatProcess() {
		
		// Windows uses findWinVMsCommandLines and other systems use findUnixProcesses, both given
		// the filter that keeps lines containing tomcat in any case.
		Collection<String> tomcatProcesses = 
			(OSUtil.isWindows() ? OSUtil.findWinVMsCommandLines(new TomcatProcessFilter()) : OSUtil.findUnixProcesses(new TomcatProcessFilter()));
			
		if (tomcatProcesses.isEmpty()) {
			SmartAttachLogger.debug("No tomcat process found");
			return Collections.emptyList();
		}
		
		Collection<ServerEnvironment> result = new ArrayList<ServerEnvironment>();
		
		for (String tomcatProcess : tomcatProcesses) {

			SmartAttachLogger.debug("Found tomcat process - " + tomcatProcess);
			
			Matcher m = OSUtil.isWindows() ? WIN_TOMCAT_PROCESS_PATTERN.matcher(tomcatProcess) : UNIX_TOMCAT_PROCESS_PATTERN.matcher(tomcatProcess);
			if (!m.find()) {
				SmartAttachLogger.debug("Didn't find bootstap.jar in the process");
				continue;
			}
			
			// The path is the text before bin, including its trailing separator. A folder that
			// fails validation is dropped without a log line.
			String suspectedPath = OSUtil.isWindows() ? m.group(2) : m.group(1);
			File suspectedDir = new File(suspectedPath);
			
			ServerEnvironment environment = createTomcatEnvironmentIfValid(suspectedDir);
			
			if (environment != null) {
				
				result.add(environment);
			}
		}
		
		return result;
	}

	private static Collection<ServerEnvironment> searchTomcatDefaultDirs() {
		
		SmartAttachLogger.debug("Start looking for tomcat in default dirs");
		
		Collection<ServerEnvironment> result = new ArrayList<ServerEnvironment>();
		
		if (OSUtil.isWindows()) {
			
			result.addAll(searchTomcatDefaultDir(DEFAULT_WIN_C_ROOT));
			result.addAll(searchTomcatDefaultDir(DEFAULT_WIN_C_DEV_ROOT));
			
		} else if (OSUtil.isMac()) {
			result.addAll(searchTomcatDefaultDir(DEFAULT_OSX_USR_ROOT));
			result.addAll(searchTomcatDefaultDir(DEFAULT_OSX_LIBRARY_ROOT));
		} else {
			result.addAll(searchTomcatDefaultDir(DEFAULT_LINUX_USR_ROOT));
			result.addAll(searchTomcatDefaultDir(DEFAULT_LINUX_OPT_ROOT));
		}
		
		return result;
	}
	
	private static Collection<ServerEnvironment> searchTomcatDefaultDir(String dirPath) {
		
		File dir = new File(dirPath);
		
		if (OSUtil.isValidDirectory(dir)) {
			
			Collection<ServerEnvironment> result = new ArrayList<ServerEnvironment>();
			
			// Only direct children are checked, and only folders whose lower-cased name contains
			// tomcat, so /opt/Apache-Tomcat is checked but a Tomcat nested deeper, such as
			// /opt/apps/tomcat, is not reached.
			for (File sub : dir.listFiles()) {
				
				if (sub.isDirectory() && sub.getName().toLowerCase().contains("tomcat")) {
					
					SmartAttachLogger.debug("Found " + sub.getAbsolutePath() + ". Checking for validity");
					ServerEnvironment environment = createTomcatEnvironmentIfValid(sub);
					if (environment != null) {
						result.add(environment);
					}
				}
			}
			
			return result;
			
		} else {
			
			SmartAttachLogger.debug(dir + " doesn't exist");
			return Collections.emptyList();
		}
	}

	private static Collection<ServerEnvironment> searchTomcatServices() {
		
		SmartAttachLogger.debug("Start looking for tomcat service");
		
		// These values under the Tomcat7 ProcRun key serve as evidence of an installed service.
		List<String> keys = new ArrayList<String>();
		keys.add("Classpath");
		keys.add("Jvm");
		keys.add("JvmMs");
		keys.add("JvmMx");
		keys.add("Options");
				
		WinOSUtil.RegistryKeyRoot keyRoot = WinOSUtil.RegistryKeyRoot.REG_SRCH_ROOT_LOCAL_MACHINE;
		String keyPath = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java";
	
		int counter = 0;
		
		try {
			for (String key : keys) {
				if (OSUtil.registryKeyExists(keyRoot, keyPath, key)) {
					counter++;
				}
			}
			
			// keys.size()/2 is integer division, 5/2 = 2, so any two of the five values are enough
			// to accept the service.
			if (counter >= (keys.size()/2)) {
				
				SmartAttachLogger.info("Found tomcat service (registry) environmemt");
				
				// The root is the fixed default install folder, not a path read from the registry.
				ServerEnvironment environment = new TomcatServiceEnvironment(new File(DEFAULT_SERVICE_ROOT));
				return Collections.singleton(environment);
			}
		} catch (Exception ex) {
			SmartAttachLogger.error("Detecting tomcat service environment failed");
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Requires catalina.jar in server/lib or in lib. If the OS startup script exists, the folder
	 * becomes a shell environment. Otherwise the first file in conf that matches
	 * CONF_FILE_PATTERN, in listFiles order (which Java leaves unspecified), yields a conf
	 * environment. With neither, the result is null.
	 */
	private static ServerEnvironment createTomcatEnvironmentIfValid(File dir) {

		if (!OSUtil.isValidDirectory(dir)) {
			return null;
		}

		File tomcat5Jar = new File(dir, COMPRESSED_TOMCAT5_JAR);
		File tomcat67Jar = new File(dir, COMPRESSED_TOMCAT67_JAR);

		if (OSUtil.isValidFile(tomcat5Jar) || OSUtil.isValidFile(tomcat67Jar)) {

			String startupScript =
				(OSUtil.isWindows() ? COMPRESSED_WIN_STARTUP : COMPRESSED_UNIX_STARTUP);
			File bootscript = new File(dir, startupScript);
			
			if (OSUtil.isValidFile(bootscript)) {

				SmartAttachLogger.info("Found tomcat shell environmemt at " + dir.getAbsolutePath());
				return new TomcatShellEnvironment(OSUtil.safeToCanonical(dir));
				
			} else {
				
				File confDir = new File(dir, COMPRESSED_CONF_DIR);
				if (!OSUtil.isValidDirectory(confDir)) {
					return null;
				}
				
				for (File possibleConfFile : confDir.listFiles()) {
					
					Matcher m = CONF_FILE_PATTERN.matcher(possibleConfFile.getName());
					if (m.matches()) {
						
						SmartAttachLogger.info("Found tomcat conf environmemt at " + possibleConfFile.getAbsolutePath());
						return new TomcatConfEnvironment(OSUtil.safeToCanonical(dir), OSUtil.safeToCanonical(possibleConfFile));
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Null-safe, case-insensitive substring test used to narrow process command lines before
	 * pattern matching.
	 */
	protected static class TomcatProcessFilter extends Filter<String> {

		@Override
		public boolean passes(String candidate) {

			if (candidate != null) {
				return  (candidate.toLowerCase().contains("tomcat"));
			}
			
			return false;
		}
	}
}
