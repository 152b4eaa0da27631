/*
 * Finds Jetty installs on Unix in two ways and turns each one into a ServerEnvironment. The first
 * is a fixed check of the Jetty 6 init.d and defaults files; the second scans running processes
 * for a java command that launches start.jar. For each process, a broad filter first keeps command
 * lines that mention start.jar, then a regex pulls out the directory before /start.jar, which is
 * accepted only if it holds both start.jar and bin/jetty.sh. Results go into a HashSet, so a root
 * reached through several processes appears once, via the environments' equals. On Windows every
 * search logs a warning and finds nothing.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.jetty;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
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

/**
 * Jetty initial support. WINDOWS NOT !!! supported.
 * <br/>
 * Support for detecting:
 * <ol>
 * <li> Jetty 6 initiated with ({@code Jetty6Environment})
 * <ul>
 * <li> via unix file {@code /etc/init.d/jetty}
 * <li> via unix file {@code /etc/default/jetty}
 * </ul>
 * <li> Jetty 7 or 8 or 9 (no difference in script) ({@code Jetty789Environment})
 * <ul>
 * <li> via unix file {@code bin/jetty.sh} under a path passed on the process command line
 * </ul>
 * </ol>
 *
 */
public class JettyEnvironmentDetector extends ServerEnvironmentDetector {
    private static final String DEFAULT_UNIX_JETTY6_INIT_D = "/etc/init.d/jetty";
    private static final String DEFAULT_UNIX_JETTY6_DEFAULT = "/etc/default/jetty";

    private static final String START_JAR = "start.jar";

    private static final String UNIX_JETTY789_SCRIPT = "bin/jetty.sh";
    /**
     * Needs whitespace before -jar and after start.jar, and a slash right before start.jar, with
     * no spaces in the path. For "java -Xmx1g -jar /opt/jetty/start.jar --daemon", group 1 is
     * "/opt/jetty". A relative "-jar start.jar", a command line ending right after start.jar, or a
     * path with spaces does not match.
     */
    private static final Pattern UNIX_JETTY789_PROCESS_PATTERN =
            Pattern.compile("(?i)^.*\\s-jar\\s+([^\\s]*)/start\\.jar\\s.*$");

    @Override
    protected String getName() {
        return "jetty";
    }

    @Override
    protected Collection<ServerEnvironment> doDetectEnvironments(String targetDirectory) {
        Collection<ServerEnvironment> result = new HashSet<>();
        ServerEnvironment jetty6Environment = (OSUtil.isWindows()) ? searchJetty6Win() : searchJetty6Unix();
        if (jetty6Environment != null) {
            result.add(jetty6Environment);
        }

        Collection<ServerEnvironment> jettyProcessEnvironments = (OSUtil.isWindows()) ? searchJettyWinProcess() : searchJettyUnixProcess();
        result.addAll(jettyProcessEnvironments);
        return result;
    }

    /**
     * Checks a directory given directly against the Jetty 7/8/9 layout only. A Jetty 6 install is
     * found only through its fixed file paths.
     */
    @Override
    protected ServerEnvironment createEnvironmentIfValid(File dir) {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Validating jetty directory not supported in windows");
            return null;
        }

        return createJetty789UnixEnvironmentIfValid(dir);
    }

    private static ServerEnvironment searchJetty6Win() {
        SmartAttachLogger.warn("Locating jetty 6 for windows not supported");
        return null;
    }

    private static Collection<ServerEnvironment> searchJettyWinProcess() {
        SmartAttachLogger.warn("Locating jetty process for windows not supported");
        return Collections.emptyList();
    }

    private static ServerEnvironment searchJetty6Unix() {
        final File jettyInitD = new File(DEFAULT_UNIX_JETTY6_INIT_D);
        final File jettyDefault = new File(DEFAULT_UNIX_JETTY6_DEFAULT);

        // An environment is built if either file is valid, and both paths are passed on even when
        // one fails the check.
        if (!OSUtil.isValidFile(jettyInitD) && !OSUtil.isValidFile(jettyDefault)) {
            return null;
        }

        ServerEnvironment environment = new Jetty6Environment(jettyInitD, jettyDefault);
        return environment;
    }

    private static Collection<ServerEnvironment> searchJettyUnixProcess() {
        final Collection<String> jettyProcesses = OSUtil.findUnixProcesses(new Jetty789UnixProcessFilter());
        if (jettyProcesses.isEmpty()) {
            SmartAttachLogger.debug("No jetty process found");
            return Collections.emptyList();
        }

        Collection<ServerEnvironment> result = new ArrayList<>();
        for (String jettyProcess : jettyProcesses) {
            SmartAttachLogger.debug("Found jetty process - " + jettyProcess);
            final Matcher m = UNIX_JETTY789_PROCESS_PATTERN.matcher(jettyProcess);
            // Filtered command lines that mention start.jar in another form, for example without a
            // directory, are logged and skipped.
            if (!m.find()) {
                SmartAttachLogger.debug("Didn't find start.jar in the process");
                continue;
            }
            final String suspectedPath = m.group(1);
            final File suspectedDir = new File(suspectedPath);
            ServerEnvironment environment = createJetty789UnixEnvironmentIfValid(suspectedDir);
            if (environment != null) {
                result.add(environment);
            }
        }
        return result;
    }

    private static ServerEnvironment createJetty789UnixEnvironmentIfValid(File dir) {
        // Both start.jar and bin/jetty.sh must be valid files under dir. The environment is then
        // built from OSUtil.safeToCanonical(dir) rather than from dir as given.
        if (!OSUtil.isValidDirectory(dir)) {
            return null;
        }

        final File startJar = new File(dir, START_JAR);
        final File jettyFile = new File(dir, UNIX_JETTY789_SCRIPT);

        if (!OSUtil.isValidFile(startJar) || !OSUtil.isValidFile(jettyFile)) {
            return null;
        }
        SmartAttachLogger.info("Found jetty (7/8/9) environmemt at " + dir.getAbsolutePath());
        return new Jetty789Environment(OSUtil.safeToCanonical(dir));
    }

    /**
     * Lowercases the command line so that START_JAR, which is itself lowercase, matches in any
     * letter case. A null candidate fails.
     */
    protected static class Jetty789UnixProcessFilter extends Filter<String> {
        @Override
        public boolean passes(String candidate) {
            if (candidate != null) {
                return candidate.toLowerCase().contains(START_JAR);
            }
            return false;
        }
    }
}
