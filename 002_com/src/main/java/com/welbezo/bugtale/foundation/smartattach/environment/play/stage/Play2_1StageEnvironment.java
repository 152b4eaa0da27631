/*
 * Represents one Play 2.1 staged application, identified by its root directory and its "start"
 * shell script, and attaches or detaches the agent by editing that script. doAttachAgent and
 * doDetachAgent pass the script file to the inherited addTakipiCodeToFile and
 * removeTakipiCodeFromFile helpers. attachTakipiToScript supplies the edit itself: it places the
 * activation line at the line that execs java with the NettyServer main class. Equality compares
 * both files, so the detector's HashSet collapses duplicate finds.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.play.stage;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.io.IOException;

public class Play2_1StageEnvironment extends ServerEnvironment {
    private final File rootDir;
    private final File startScript;

    public Play2_1StageEnvironment(final File rootDir, final File startScript) {
        this.rootDir = rootDir;
        this.startScript = startScript;
    }

    /**
     * On Unix, builds one shell assignment that appends the agent injection text to the existing
     * $classpath. On Windows it logs a warning and returns an empty string.
     */
    private String getTakipiActivationCode() {
        if (OSUtil.isWindows()) {            
            SmartAttachLogger.warn("Play stage 2.1 environment not supported on Windows");
            return "";
        }
        return "classpath=\"$classpath " + getTakipiAgentInjection() + "\"";
    }

    /**
     * Matches a whole line that is optional leading whitespace followed by the literal "exec java
     * $* -cp $classpath play.core.server.NettyServer". The dollar signs and dots are escaped so
     * they match literally.
     */
    private String getInjectionMarker() {
        return "^\\s*exec java \\$\\* -cp \\$classpath play\\.core\\.server\\.NettyServer";
    }

    @Override
    protected boolean attachTakipiToScript(MutableScript script) {
        // The marker is the exec line. A classpath change only affects the server if it runs
        // before that exec, because exec replaces the shell. The boolean from insertAtMarker
        // becomes the attach result.
        final String injectionCode = getInjectionCode(script, getTakipiActivationCode());
        return script.insertAtMarker(getInjectionMarker(), injectionCode);
    }

    @Override
    protected boolean doAttachAgent() throws IOException {
        return addTakipiCodeToFile(startScript);
    }

    @Override
    protected boolean doDetachAgent() throws IOException {
        return removeTakipiCodeFromFile(startScript);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
          return false;
        } else if (!(other instanceof Play2_1StageEnvironment)) {
            return false;
        }
        final Play2_1StageEnvironment otherPlayStageEnvironment = (Play2_1StageEnvironment) other;
        
        return (rootDir.equals(otherPlayStageEnvironment.rootDir)
                && startScript.equals(otherPlayStageEnvironment.startScript));
    }

    /**
     * Only rootDir is hashed. Objects that are equal always share rootDir, so this stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return rootDir.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Play2.1 StageEnvironment (");
        builder.append(rootDir.getAbsolutePath());
        builder.append("/");
        builder.append(startScript.getName());
        builder.append(")");
        return builder.toString();
    }

    /**
     * The fixed codes 475 to 479 each stand for one event of this environment. They differ from
     * the 470 to 474 range that the 2.2 environment uses.
     */
    @Override
    public int getDetectionCode() {
        return 475;
    }

    @Override
    public int getAttachSuccessCode() {
        return 476;
    }

    @Override
    public int getAttachFailCode() {
        return 477;
    }

    @Override
    public int getDetachSuccessCode() {
        return 478;
    }

    @Override
    public int getDetachFailCode() {
        return 479;
    }

    @Override
    public String getReportsExtraData() {
        return rootDir.getAbsolutePath();
    }
}
