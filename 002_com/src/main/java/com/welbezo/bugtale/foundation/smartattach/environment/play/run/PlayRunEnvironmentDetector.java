/*
 * Finds Play 2.x installs on Unix and turns each one into a PlayRunEnvironment. One search runs
 * which on play, resolves each hit to its canonical file and takes that file's directory. The
 * other scans running processes for java commands that launch framework/sbt/sbt-launch.jar and
 * takes the path prefix before it. Either candidate is accepted only if it holds play,
 * framework/build and framework/sbt/sbt-launch.jar. Both searches feed one HashSet, so an install
 * found both ways appears once through PlayRunEnvironment.equals. On Windows each search logs a
 * warning and finds nothing.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.play.run;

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
 * Play run environment initial support. WINDOWS NOT APPLICABLE
 * <br/>
 * Support for detecting:
 * <ol>
 * <li> Play run search via {@code which} with directory of executable {@code play} in it
 * <li> From running play process, the full path (canonical) of this environment is starting from the jar path
 * </ol>
 *
 */
public class PlayRunEnvironmentDetector extends ServerEnvironmentDetector {
    private static final String UNIX_PLAY_FILE = "play";
    private static final String UNIX_FRAMEWORK_BUILD = "framework/build";
    private static final String UNIT_SBT_LAUNCH = "framework/sbt/sbt-launch.jar";
    /**
     * The lazy group takes everything between -jar and framework/sbt/sbt-launch.jar, spaces
     * included, and whitespace must follow the jar. For "java -Xmx1g -jar
     * /opt/play-2.2.0/framework/sbt/sbt-launch.jar run", group 1 is "/opt/play-2.2.0/".
     */
    private static final Pattern UNIX_PLAY_PROCESS_PATTERN =
            Pattern.compile("(?i)^.*\\s-jar\\s+(.*?)framework/sbt/sbt-launch\\.jar\\s.*$");

    @Override
    protected String getName() {
        return "play run";
    }

    @Override
    protected Collection<ServerEnvironment> doDetectEnvironments(String targetDirectory) {
        Collection<ServerEnvironment> result = new HashSet<>();
        Collection<ServerEnvironment> whichPlayEnvironments = (OSUtil.isWindows()) ? searchPlayWhichWin() : searchPlayWhichUnix();
        result.addAll(whichPlayEnvironments);

        Collection<ServerEnvironment> playProcessEnvironments = (OSUtil.isWindows()) ? searchPlayWinProcess() : searchPlayUnixProcess();
        result.addAll(playProcessEnvironments);
        return result;
    }

    /**
     * Handles a directory given directly, applying the same layout check that both searches use.
     */
    @Override
    protected ServerEnvironment createEnvironmentIfValid(File dir) {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Validating play run directory not supported in windows");
            return null;
        }

        return createPlayRunUnixEnvironmentIfValid(dir);
    }

    private static Collection<ServerEnvironment> searchPlayWinProcess() {
        SmartAttachLogger.warn("Locating play run process for windows not supported");
        return Collections.emptyList();
    }

    private static Collection<ServerEnvironment> searchPlayUnixProcess() {
        final Collection<String> playProcesses = OSUtil.findUnixProcesses(new PlayRunUnixProcessFilter());
        if (playProcesses.isEmpty()) {
            SmartAttachLogger.debug("No play run process found");
            return Collections.emptyList();
        }

        Collection<ServerEnvironment> result = new ArrayList<>();
        for (String playProcess : playProcesses) {
            SmartAttachLogger.debug("Found play run process - " + playProcess);
            final Matcher m = UNIX_PLAY_PROCESS_PATTERN.matcher(playProcess);
            // A process kept by the filter, but whose sbt-launch.jar is not under framework/sbt
            // behind a -jar argument, is logged and skipped.
            if (!m.find()) {
                SmartAttachLogger.debug("Didn't find bootstap.jar in the process");
                continue;
            }
            final String suspectedPath = m.group(1);
            final File suspectedDir = new File(suspectedPath);
            ServerEnvironment environment = createPlayRunUnixEnvironmentIfValid(suspectedDir);
            if (environment != null) {
                result.add(environment);
            }
        }
        return result;
    }

    private static Collection<ServerEnvironment> searchPlayWhichWin() {
        SmartAttachLogger.warn("Locating which play for windows not supported");
        return Collections.emptyList();
    }

    private static Collection<ServerEnvironment> searchPlayWhichUnix() {
        SmartAttachLogger.debug("Start looking for play with which");

        final Collection<String> possiblePlays = OSUtil.unixWhich(UNIX_PLAY_FILE);
        Collection<ServerEnvironment> result = new ArrayList<>();
        for (String possiblePlay : possiblePlays) {
            // Keeps only results whose last path element is exactly play: /usr/local/bin/play
            // passes, while /usr/local/bin/myplay does not.
            if (!possiblePlay.endsWith("/" + UNIX_PLAY_FILE)) {
                SmartAttachLogger.debug("Got non-matching which play result - " + possiblePlay);
                continue;
            }
            SmartAttachLogger.debug("Got which play result - " + possiblePlay);
            String canonicalPlay = null;
            // getCanonicalPath follows symlinks, so a hit such as /usr/local/bin/play linked to
            // /opt/play-2.2.0/play leads to /opt/play-2.2.0 rather than /usr/local/bin. If
            // resolving fails, the failure is logged and the hit is skipped.
            try {
                canonicalPlay = new File(possiblePlay).getCanonicalPath();
            } catch (Exception e) {
                SmartAttachLogger.warn("Failed getting canonical path for " + possiblePlay);
            }
            if (canonicalPlay == null) {
                continue;
            }
            // Drops the trailing file name by cutting at the last slash, which is present because
            // the canonical path is absolute.
            final String canonicalPlayDir = canonicalPlay.substring(0, canonicalPlay.lastIndexOf("/"));
            SmartAttachLogger.debug("Checking for play in canonical path - " + canonicalPlayDir);

            ServerEnvironment environment = createPlayRunUnixEnvironmentIfValid(new File(canonicalPlayDir));
            if (environment != null) {
                result.add(environment);
            }
        }
        return result;
    }

    private static ServerEnvironment createPlayRunUnixEnvironmentIfValid(File dir) {
        // The directory must be valid and hold all three files, otherwise null is returned and the
        // callers skip it.
        if (!OSUtil.isValidDirectory(dir)) {
            return null;
        }

        final File playFile = new File(dir, UNIX_PLAY_FILE);
        final File frameworkBuildFile = new File(dir, UNIX_FRAMEWORK_BUILD);
        final File sbtLaunchJar = new File(dir, UNIT_SBT_LAUNCH);


        if (!OSUtil.isValidFile(playFile) || !OSUtil.isValidFile(frameworkBuildFile) || !OSUtil.isValidFile(sbtLaunchJar)) {
            return null;
        }
        SmartAttachLogger.info("Found play run environmemt at " + dir.getAbsolutePath());
        return new PlayRunEnvironment(OSUtil.safeToCanonical(dir));
    }

    /**
     * Keeps any command line that mentions sbt-launch.jar in any letter case, and a null candidate
     * fails. The regex then narrows these matches to the framework/sbt layout.
     */
    protected static class PlayRunUnixProcessFilter extends Filter<String> {
        @Override
        public boolean passes(String candidate) {
            if (candidate != null) {
                return candidate.toLowerCase().contains("sbt-launch.jar");
            }
            return false;
        }
    }
}
