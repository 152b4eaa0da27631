/*
 * Finds Glassfish installs on Unix and wraps each one as a GlassfishEnvironment; on Windows every
 * search logs a warning and finds nothing. A directory counts as an install only if it has
 * bin/asadmin, a domains directory and at least one domain with config/domain.xml.
 * createGlassfishEnvironmentIfValidUnix applies this check for all searches. Without a given path,
 * the detector searches the user's home directory for glassfish-named folders and scans running
 * processes for a path ending in modules/glassfish.jar, then merges both results.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.glassfish;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.SmartAttachReporter;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironmentDetector;
import com.welbezo.bugtale.foundation.util.Filter;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlassfishEnvironmentDetector extends ServerEnvironmentDetector {

	/**
	 * Case-insensitive. Group 1 is the run of non-space characters before modules/glassfish.jar.
	 * For example, "java -jar /opt/gf4/glassfish/modules/glassfish.jar" gives
	 * "/opt/gf4/glassfish/", which is taken as the install root.
	 */
	private static final Pattern UNIX_GLASSFISH_PROCESS_PATTERN = Pattern.compile("(?i)([^\\s]+)modules/glassfish\\.jar");

	/**
	 * Keeps process lines that mention glassfish in any case and drops null lines.
	 */
	protected static class GlassfishUnixProcessFilter extends Filter<String> {

		@Override
		public boolean passes(String item) {
			if(item != null) {
				return item.toLowerCase().contains("glassfish");
			}
			
			return false;
		}

	}
	
	@Override
	protected String getName() {
		return "glassfish";
	}

	@Override
	protected Collection<ServerEnvironment> doDetectEnvironments(String optionName) {

		// A HashSet merges the two searches. Environments are equal by root directory, so an
		// install found both on disk and in a running process appears only once.
		Collection<ServerEnvironment> res = new HashSet<ServerEnvironment>();

		Collection<ServerEnvironment> defaultGlassfishEnvironments = OSUtil.isWindows()
				? searchGlassfishWinDefaultDirs()
						: searchGlassfishUnixDefaultDirs();

				res.addAll(defaultGlassfishEnvironments);

				Collection<ServerEnvironment> glassfishProcessEnvironments = OSUtil.isWindows()
						? searchGlassfishWinProcess()
								: searchGlassfishUnixProcess();

						res.addAll(glassfishProcessEnvironments);

						return res;
	}

	@Override
	protected ServerEnvironment createEnvironmentIfValid(File glassfishDir) {
		
		if(OSUtil.isWindows()) {
			SmartAttachLogger.warn("Validating glassfish directory not supported in windows");
			return null;
		}

		ServerEnvironment res = createGlassfishEnvironmentIfValidUnix(glassfishDir);
		
		// If the given directory is not an install itself, its direct children whose names start
		// with glassfish are tried, and the first valid one is returned.
		if(res == null && OSUtil.isValidDirectory(glassfishDir)) {
			
			for(File f : glassfishDir.listFiles()) {
				if(f.getName().toLowerCase().startsWith("glassfish")) {
					res = createGlassfishEnvironmentIfValidUnix(f);
					
					if(res != null) return res;
				}
			}
		}

		return res;
	}

	private static Collection<ServerEnvironment> searchGlassfishWinProcess() {

		SmartAttachLogger.warn("Locating glassfish process for windows not supported");

		return Collections.emptyList();
	}

	private static Collection<ServerEnvironment> searchGlassfishWinDefaultDirs() {

		SmartAttachLogger.warn("Locating default glassfish dir for windows not supported");

		return Collections.emptyList();
	}

	private static Collection<ServerEnvironment> searchGlassfishUnixDefaultDirs() {
		
		// Java does not expand "~", so resolve the home directory explicitly
		String home = System.getProperty("user.home");
		// The literal "~" path is used only when user.home is unset.
		File root = new File(home != null ? home : "~");
		
		return searchGlassfishUnixDefaultDirs(root);
	}
	
	/**
	 * Walks glassfish-named subdirectories depth first. A valid install is added and not searched
	 * further, while an invalid one is searched again, so a home/glassfish4/glassfish layout is
	 * found one level down.
	 */
	private static Collection<ServerEnvironment> searchGlassfishUnixDefaultDirs(File root) {

		if(OSUtil.isValidDirectory(root)) {
			Collection<ServerEnvironment> environments = new ArrayList<ServerEnvironment>();

			for(File f : root.listFiles()) {

				if(f.isDirectory() && f.getName().toLowerCase().contains("glassfish") ){
					SmartAttachLogger.debug("Found " + f.getAbsolutePath() + ". Checking for validity");
					ServerEnvironment environment = createGlassfishEnvironmentIfValidUnix(f);

					if(environment != null) {
						environments.add(environment);
					} else {
						environments.addAll(searchGlassfishUnixDefaultDirs(f));
					}
				}
			}

			return environments;
		} 

		return Collections.emptyList();
	}

	private static Collection<ServerEnvironment> searchGlassfishUnixProcess() {

		Collection<String> glassfishProcesses = OSUtil.findUnixProcesses(new GlassfishUnixProcessFilter());

		if(glassfishProcesses.isEmpty()) {
			SmartAttachLogger.debug("No glassfish process found");
			return Collections.emptyList();
		}

		Collection<ServerEnvironment> environments = new ArrayList<ServerEnvironment>();

		for(String s : glassfishProcesses) {
			SmartAttachLogger.debug("Found glassfish process - " + s);

			Matcher m = UNIX_GLASSFISH_PROCESS_PATTERN.matcher(s);

			if(!m.find()) {
				SmartAttachLogger.debug("Didn't find glassfish.jar in the process");
				continue;
			}

			String suspectedRootPath = m.group(1);
			File suspectedRootDir = new File(suspectedRootPath);

			// The root comes from the process command line, and candidates that fail validation
			// are skipped without a report.
			ServerEnvironment env = createGlassfishEnvironmentIfValidUnix(suspectedRootDir);

			if(env != null) {
				environments.add(env);
			}

		}

		return environments;
	}

	/**
	 * Returns null without a report when the directory, bin/asadmin or domains is missing. If
	 * those exist but no domain has config/domain.xml, it reports code 465 and returns null.
	 */
	private static ServerEnvironment createGlassfishEnvironmentIfValidUnix(File possibleGlassfishDir) {

		if(!OSUtil.isValidDirectory(possibleGlassfishDir)) return null;
		
		File asadminFile = new File(possibleGlassfishDir, "bin/asadmin");
		File domainsDir = new File(possibleGlassfishDir, "domains");

		if(OSUtil.isValidFile(asadminFile) && OSUtil.isValidDirectory(domainsDir)) {

			Collection<File> configFiles = new ArrayList<File>();

			// Only subdirectories of domains are checked, and each domain.xml that is a valid file
			// is collected.
			for(File candidateDomain : domainsDir.listFiles()) {

				if(candidateDomain.isDirectory()) {
					File configFile = new File(candidateDomain, "config/domain.xml");

					if(OSUtil.isValidFile(configFile)) {
						configFiles.add(configFile);
					}
				}
			}

			if(!configFiles.isEmpty()) {
				SmartAttachLogger.info("Found glassfish environmemt at " + possibleGlassfishDir.getAbsolutePath());
				return new GlassfishEnvironment(possibleGlassfishDir, configFiles);
			}
			
			SmartAttachLogger.info("No domains found for glassfish at " + possibleGlassfishDir.getAbsolutePath());
			SmartAttachReporter.report(465, possibleGlassfishDir.getAbsolutePath());
			
			return null;
		}

		return null;
	}

}
