/*
 * Adds the agent's options to a Play 2.x install's play launcher and its framework/build script,
 * and removes them on detach, using the base class's file helpers for both files. The script hook
 * recognises the java launch line by one of two patterns and injects an assignment to the options
 * variable that line reads. The root directory is the identity for equals, hashCode, toString and
 * reports.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.play.run;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;

public class PlayRunEnvironment extends ServerEnvironment {
    private final File rootDir;
    private final File playScriptFile;
    private final File buildScriptFile;

    public PlayRunEnvironment(File rootDir) {
        this.rootDir = rootDir;
        playScriptFile = new File(rootDir, OSUtil.getScriptPath("play", false));
        buildScriptFile = new File(rootDir, OSUtil.getScriptPath("framework/build", false));
    }

    @Override
    protected boolean doAttachAgent() {
        // Both files are attempted before the results are combined, so a failure on play still
        // lets framework/build be changed. Success needs both.
        boolean playAttach = addTakipiCodeToFile(playScriptFile);
        boolean buildAttach = addTakipiCodeToFile(buildScriptFile);
        return playAttach && buildAttach;
    }

    /**
     * Matches a launch line where java reads ${JAVA_OPTS} and runs -jar on sbt/sbt-launch.jar,
     * with at least one argument after the jar.
     */
    private String getPlay2_1InjectionMarker() {
        return "^.*java.*\\$\\{JAVA_OPTS\\}.*\\s+-jar\\s+.*sbt/sbt-launch\\.jar\\s+.*$";
    }

    /**
     * Matches a launch line that runs "$JAVA" with ${PLAY_OPTS}, with the same -jar
     * sbt/sbt-launch.jar shape required.
     */
    private String getPlay2_2InjectionMarker() {
        return "^.*\"\\$JAVA\".*\\$\\{PLAY_OPTS\\}.*\\s+-jar\\s+.*sbt/sbt-launch\\.jar\\s+.*$";
    }

    @Override
    protected boolean attachTakipiToScript(MutableScript script) {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Play run environment not supported on Windows");
            return false;
        }
        // The PLAY_OPTS form is checked first. Whichever marker the script contains decides which
        // variable is extended, and a script with neither is left alone and reported as failed.
        if (script.contains(getPlay2_2InjectionMarker())) {
            final String injectionCode = "PLAY_OPTS=\"$PLAY_OPTS " + getTakipiAgentInjection() + "\"";
            return script.insertAtMarker(getPlay2_2InjectionMarker(), getInjectionCode(script, injectionCode));
        }
        if (script.contains(getPlay2_1InjectionMarker())) {
            final String injectionCode = "JAVA_OPTS=\"$JAVA_OPTS " + getTakipiAgentInjection() + "\"";
            return script.insertAtMarker(getPlay2_1InjectionMarker(), getInjectionCode(script, injectionCode));
        }
        return false;
    }

    @Override
    protected boolean doDetachAgent() {
        boolean playRemove = removeTakipiCodeFromFile(playScriptFile);
        boolean buildRemove = removeTakipiCodeFromFile(buildScriptFile);
        return playRemove && buildRemove;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof PlayRunEnvironment)) {
            return false;
        }
        final PlayRunEnvironment otherPlayRunEnvironment = (PlayRunEnvironment) other;
        return this.rootDir.equals(otherPlayRunEnvironment.rootDir);
    }

    @Override
    public int hashCode() {
        return rootDir.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PlayRunEnvironment (");
        builder.append(rootDir.getAbsolutePath());
        builder.append(")");
        return builder.toString();
    }

    /**
     * Codes 445 to 449 are this environment's block, just below the Jetty blocks that start at
     * 450.
     */
    @Override
    public int getDetectionCode() {
        return 445;
    }

    @Override
    public int getAttachSuccessCode() {
        return 446;
    }

    @Override
    public int getAttachFailCode() {
        return 447;
    }

    @Override
    public int getDetachSuccessCode() {
        return 448;
    }

    @Override
    public int getDetachFailCode() {
        return 449;
    }

    @Override
    public String getReportsExtraData() {
        return rootDir.getAbsolutePath();
    }
}
