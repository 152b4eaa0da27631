/*
 * Finds Play 2.2-or-later stage deployments by scanning running Unix processes whose command line
 * mentions com.typesafe.play, taking the stage directory from their -Duser.dir value. A candidate
 * is accepted when it has conf/application.conf, a lib directory holding a Play jar of an accepted
 * version, and a bin directory with a start-script pair whose declarations name NettyServer as
 * main class and list an accepted Play jar on the classpath. Windows search and validation only
 * log a warning and return nothing.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.play.stage;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironmentDetector;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.smartattach.script.ScriptFactory;
import com.welbezo.bugtale.foundation.util.FileUtil;
import com.welbezo.bugtale.foundation.util.Filter;
import com.welbezo.bugtale.foundation.util.OSUtil;
import com.welbezo.bugtale.foundation.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Play2_2_StageEnvironmentDetector extends ServerEnvironmentDetector {
    /**
     * Group 1 is the -Duser.dir value up to the next whitespace; the flag must come before -cp,
     * and a com.typesafe.play jar must appear later. For "java -Duser.dir=/srv/app -cp
     * /srv/app/lib/com.typesafe.play.play_2.10-2.2.1.jar ..." it yields /srv/app.
     */
    private static final Pattern UNIX_PLAY_STAGE_PROCESS_PATTERN =
            Pattern.compile("(?i)^.*\\s*java.*\\s+-Duser\\.dir\\=([^\\s]*)\\s+-cp\\s+.*com\\.typesafe\\.play[^\\s^/]+\\.jar.*$");

    /**
     * For example, "com.typesafe.play.play_2.10-2.2.1.jar" yields 2, 2 and 1. The greedy part, which
     * stays within one jar name, makes the groups bind to that name's last three numbers.
     */
    private static final String PLAY_JAR_FILE = "com\\.typesafe\\.play\\.[^:\\s\"]*(\\d+)\\.(\\d+)\\.(\\d+)\\.jar";
    private static final Pattern SINGLE_PLAY_JAR_FILE_PATTERN = Pattern.compile("(?i)^" + PLAY_JAR_FILE + "$");
    private static final Pattern CONTAINS_PLAY_JAR_FILE_PATTERN = Pattern.compile("(?i)" + PLAY_JAR_FILE);
    
    @Override
    protected String getName() {
        return "play 2.2+ stage";
    }
    
    @Override
    protected Collection<ServerEnvironment> doDetectEnvironments(final String targetDirectory) {
        // targetDirectory is not consulted; results come only from running processes, gathered in
        // a HashSet so environments that compare equal appear once.
        final Collection<ServerEnvironment> result = new HashSet<ServerEnvironment>();
        final Collection<ServerEnvironment> playProcessEnvironments = 
                OSUtil.isWindows() ? searchPlayWinProcess() : searchPlayUnixProcess();
        result.addAll(playProcessEnvironments);
        return result;        
    }

    @Override
    protected ServerEnvironment createEnvironmentIfValid(final File dir) {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Validating play 2.2+ stage directory not supported in windows");
            return null;
        }        
        return createPlayStageUnixEnvironmentIfValid(dir);
    }

    private static Collection<ServerEnvironment> searchPlayWinProcess() {
        SmartAttachLogger.warn("Locating play 2.2+ stage process for windows not supported");
        return Collections.emptyList();
    }
    
    private static Collection<ServerEnvironment> searchPlayUnixProcess() {
        // Unlike the 2.1 detector, the directory is taken as written in -Duser.dir, with no lookup
        // of the process's working directory.
        final Collection<String> playProcesses = OSUtil.findUnixProcesses(new Play_2_2_StageUnixProcessFilter());
        if (playProcesses.isEmpty()) {
            SmartAttachLogger.debug("No play stage process found");
            return Collections.emptyList();
        }
                
        final Collection<ServerEnvironment> result = new ArrayList<ServerEnvironment>();
        for (final String playProcess : playProcesses) {
            SmartAttachLogger.debug("Found play stage process - " + playProcess);
            final Matcher m = UNIX_PLAY_STAGE_PROCESS_PATTERN.matcher(playProcess);
            // A process without -Duser.dir before -cp is skipped, and the rest are still examined.
            if (!m.find()) {
                SmartAttachLogger.debug("Didn't find -Duser.dir in the process");
                continue;
            }
            
            final String suspectedPath = m.group(1);
            
            final File suspectedDir = new File(suspectedPath);
            
            final ServerEnvironment environment = createPlayStageUnixEnvironmentIfValid(suspectedDir); 
            if (environment != null) {
                result.add(environment);
            }
        }

        return result;
    }

    /**
     * Major and minor come from the first Play jar found and are each compared with 2 separately;
     * the patch is ignored. For 2.2.1, 2 >= 2 and 2 >= 2 give true; for 2.1.5 the minor 1 gives
     * false.
     */
    private static boolean containValidPlayJar(final String s, final boolean exact) {
        final Pattern p = exact ? SINGLE_PLAY_JAR_FILE_PATTERN : CONTAINS_PLAY_JAR_FILE_PATTERN;        
        final Matcher m = p.matcher(s);
        if (!m.find()) {
            return false;
        }
        
        final int major = Integer.valueOf(m.group(1));
        final int minor = Integer.valueOf(m.group(2));
        
        return major >= 2 && minor >= 2;
    }

    /**
     * True once any entry passing OSUtil.isValidFile is, by its whole name, a Play jar of an
     * accepted version.
     */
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
     * Looks for a base name that appears twice among files whose extension is empty or "bat", such
     * as "myapp" and "myapp.bat". On the second sighting, the path OSUtil.getScriptPath gives for
     * that name with false is validated; the first pair that validates is returned, so which pair
     * wins depends on listFiles order.
     */
    private static File searchPlayStartScript(final File dir) {
        if (!OSUtil.isValidDirectory(dir)) {
            return null;
        }
        
        final Collection<String> encounteredNames = new HashSet<String>();
        for (final File file : dir.listFiles()) {
            if (!OSUtil.isValidFile(file)) {
                continue;
            }
            final Pair<String, String> filenameAndExtension = FileUtil.getFilenameAndExtension(file);
            if (!filenameAndExtension.getSecond().isEmpty() && !filenameAndExtension.getSecond().equals("bat")) {
                continue;
            }
            // Recording a name on first sight lets the check run when its partner turns up,
            // whichever of the two is listed first.
            if (encounteredNames.contains(filenameAndExtension.getFirst())) {
                // Validate
                final File playStartScript = new File(dir, OSUtil.getScriptPath(filenameAndExtension.getFirst(), false));
                if (validateStartScript(playStartScript)) {
                    return playStartScript;
                }
            } else {
                encounteredNames.add(filenameAndExtension.getFirst());
            }            
        }
        return null;
    }
    
    /**
     * The script must declare app_mainclass as play.core.server.NettyServer and hold a whole-line
     * app_classpath declaration, from which the Play jar version is read.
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
        if (!script.contains("declare -r app_mainclass=\"play.core.server.NettyServer\"")) {
            return false;
        }
        final String appClasspath = script.find("^\\s*declare -r app_classpath=\".*\"\\s*$");
        if (appClasspath == null) {
            return false;
        }
        return containValidPlayJar(appClasspath, false);
    }
    
    /**
     * The file checks on application.conf and lib run before bin is listed and its scripts parsed;
     * any failed step yields null.
     */
    private static ServerEnvironment createPlayStageUnixEnvironmentIfValid(final File dir) {
        if (!OSUtil.isValidDirectory(dir)) {
            return null;
        }
        
        final File applicationConf = new File(new File(dir, "conf"), "application.conf");
        final File libDir = new File(dir, "lib");
        if (!OSUtil.isValidFile(applicationConf) ||
            !isValidStageLibDir(libDir)) {
            return null;
        }
        
        final File binDir = new File(dir, "bin");
        final File playStartScript = searchPlayStartScript(binDir);
        if (playStartScript == null) {
            return null;
        }
        
        SmartAttachLogger.info("Found play2.2 stage environmemt at " + dir.getAbsolutePath());
        return new Play2_2_StageEnvironment(OSUtil.safeToCanonical(dir), OSUtil.safeToCanonical(playStartScript));
    }
    
    /**
     * Case-insensitive substring test; a null line never passes. Any line the process regex
     * accepts also passes here, so the regex does the finer selection.
     */
    protected static class Play_2_2_StageUnixProcessFilter extends Filter<String> {
        @Override
        public boolean passes(final String candidate) {
            if (candidate != null) {
                return candidate.toLowerCase().contains("com.typesafe.play");
            }            
            return false;
        }
    }
}
