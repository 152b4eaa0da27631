/*
 * Finds Play 2.1 stage deployments by scanning running Unix processes whose command line names
 * play.core.server.NettyServer. Each matching line yields a PID and the directory in front of a
 * lib/play*.jar classpath entry; a relative directory is resolved against that process's working
 * directory. A candidate is accepted only when it has a start script, a lib directory with a Play
 * 2.1 jar, and a start script whose exec line and classpath assignment fit that layout. On
 * Windows, process search and directory validation both log a warning and report nothing.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.play.stage;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.smartattach.script.ScriptFactory;
import com.welbezo.bugtale.foundation.util.Filter;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Play2_1StageEnvironmentDetector extends ServerEnvironmentDetector {
    /**
     * Group 1 is the second token of a process-list line, a number taken as the PID, after a
     * leading word. Group 2 is the path between a colon or whitespace and /lib/play...jar, so "-cp
     * a.jar:/opt/app/lib/play_2.10-2.1.0.jar ... NettyServer" gives /opt/app. The path class
     * excludes colons and whitespace, which keeps the capture inside one classpath entry.
     */
    private static final Pattern UNIX_PLAY_STAGE_PROCESS_PATTERN =
            Pattern.compile("(?i)^\\s*\\w+\\s+(\\d+).*\\s*java.*\\s+-cp\\s+.*?[\\:\\s]([^\\s^\\:]+)/lib/play[^\\s^/^\\:]+\\.jar.*play\\.core\\.server\\.NettyServer.*$");
    
    /**
     * The lazy middle makes the earliest numeric triple directly before .jar win. For
     * "play.play_2.10-2.1.0.jar", "2.10" is followed by "-" rather than a dot, so the groups bind
     * to 2, 1 and 0.
     */
    private static final String PLAY_JAR_FILE = "play\\.[^\\s:/]*?(\\d+)\\.(\\d+)\\.(\\d+)\\.jar";
    private static final Pattern SINGLE_PLAY_JAR_FILE_PATTERN = Pattern.compile("(?i)^" + PLAY_JAR_FILE + "$");
    private static final Pattern CONTAINS_PLAY_JAR_FILE_PATTERN = Pattern.compile("(?i)" + PLAY_JAR_FILE);
    
    @Override
    protected String getName() {
        return "play 2.1 stage";
    }
    
    @Override
    protected Collection<ServerEnvironment> doDetectEnvironments(final String targetDirectory) {
        // targetDirectory is not consulted; results come only from running processes. The HashSet
        // keeps one of any environments that ServerEnvironment's equals treats as equal.
        final Collection<ServerEnvironment> result = new HashSet<ServerEnvironment>();
        final Collection<ServerEnvironment> playProcessEnvironments = 
                OSUtil.isWindows() ? searchPlayWinProcess() : searchPlayUnixProcess();
        result.addAll(playProcessEnvironments);
        return result;        
    }

    @Override
    protected ServerEnvironment createEnvironmentIfValid(final File dir) {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Validating play 2.1 stage directory not supported in windows");
            return null;
        }           
        return createPlayStageUnixEnvironmentIfValid(dir);
    }

    private static Collection<ServerEnvironment> searchPlayWinProcess() {
        SmartAttachLogger.warn("Locating play 2.1 stage process for windows not supported");
        return Collections.emptyList();
    }
    
    private static Collection<ServerEnvironment> searchPlayUnixProcess() {
        // The filter only pre-selects lines; the regex below decides whether a line carries a
        // usable PID and classpath directory.
        final Collection<String> playProcesses = OSUtil.findUnixProcesses(new Play2_StageUnixProcessFilter());
        if (playProcesses.isEmpty()) {
            SmartAttachLogger.debug("No play stage process found");
            return Collections.emptyList();
        }
        
        final Collection<ServerEnvironment> result = new ArrayList<ServerEnvironment>();
        for (final String playProcess : playProcesses) {
            SmartAttachLogger.debug("Found play stage process - " + playProcess);
            final Matcher m = UNIX_PLAY_STAGE_PROCESS_PATTERN.matcher(playProcess);
            // A NettyServer line without a matching -cp entry is skipped, and the remaining
            // processes are still examined.
            if (!m.find()) {
                SmartAttachLogger.debug("Didn't find proper markers in the process");
                continue;
            }
            
            final String suspectedPath = m.group(2);
            
            final File suspectedDir;
            // For a relative "." or "./..." classpath entry, the candidate is resolved against the
            // process's own working directory, looked up by PID, rather than this JVM's working directory.
            if (suspectedPath.equals(".") || suspectedPath.startsWith("./")) {
                final int processId = Integer.valueOf(m.group(1));
                final File workingDir = OSUtil.getUnixProcessWorkingDirectory(processId);
                // If no working directory is found, suspectedDir stays null and is passed on to
                // the validity method, which begins with the directory check.
                suspectedDir = workingDir == null ? null : new File(workingDir, suspectedPath);
            } else {
                suspectedDir = new File(suspectedPath);
            }            
            
            final ServerEnvironment environment = createPlayStageUnixEnvironmentIfValid(suspectedDir); 
            if (environment != null) {
                result.add(environment);
            }
        }
        return result;
    }
    
    /**
     * Accepts exactly major 2 and minor 1, ignoring the patch number. With exact set, s must be
     * one whole jar file name; otherwise the first Play jar anywhere in s, as in a classpath
     * value, decides.
     */
    private static boolean containValidPlayJar(final String s, final boolean exact) {
        final Pattern p = exact ? SINGLE_PLAY_JAR_FILE_PATTERN : CONTAINS_PLAY_JAR_FILE_PATTERN;        
        final Matcher m = p.matcher(s);
        if (!m.find()) {
            return false;
        }
        
        final int major = Integer.valueOf(m.group(1));
        final int minor = Integer.valueOf(m.group(2));
        
        return major == 2 && minor == 1;
    }
    
    private static boolean isValidStageLibDir(final File dir) {
        if (!OSUtil.isValidDirectory(dir)) {
            return false;
        }        
        
        for (final File file : dir.listFiles()) {
            if (!OSUtil.isValidFile(file)) {
                continue;
            }
            if (containValidPlayJar(file.getName(), true)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The script must contain the exec line that starts NettyServer with $classpath, plus a line
     * assigning classpath="..." whose value holds a Play 2.1 jar.
     */
    private static boolean validateStartScript(final File file) {
        if (!OSUtil.isValidFile(file)) {
            return false;
        }        
        if (OSUtil.isWindows()) {
            return false;
        }
        
        final MutableScript script = ScriptFactory.fromFile(file);
        if (script == null) {
            return false;
        }
        if (!script.contains("exec java \\$\\* -cp \\$classpath play\\.core\\.server\\.NettyServer")) {
            return false;
        }
        final String appClasspath = script.find("^classpath=\".*\"$");
        if (appClasspath == null) {
            return false;
        }
        return containValidPlayJar(appClasspath, false);
    }
    
    /**
     * Checks short-circuit in order: start file present, lib holds a 2.1 jar, and only then is the
     * script parsed.
     */
    private static ServerEnvironment createPlayStageUnixEnvironmentIfValid(final File dir) {
        if (!OSUtil.isValidDirectory(dir)) {
            return null;
        }        
        final File libDir = new File(dir, "lib");
        final File startScript = new File(dir, "start");
        if (!OSUtil.isValidFile(startScript) ||
            !isValidStageLibDir(libDir) ||
            !validateStartScript(startScript)) {
            return null;
        }
        SmartAttachLogger.info("Found play2.1 stage environmemt at " + dir.getAbsolutePath());
        return new Play2_1StageEnvironment(OSUtil.safeToCanonical(dir), OSUtil.safeToCanonical(startScript));
    }
    
    /**
     * Case-insensitive substring test; a null line never passes.
     */
    protected static class Play2_StageUnixProcessFilter extends Filter<String> {
        @Override
        public boolean passes(final String candidate) {
            if (candidate != null) {
                return candidate.toLowerCase().contains("play.core.server.nettyserver");
            }            
            return false;
        }
    }
}
