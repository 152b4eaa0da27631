/*
 * Represents one Play 2.2 or later staged application, identified by its root directory and the
 * launcher script found under bin, and attaches or detaches the agent by editing that script. The
 * edit appends two elements to the script's java_args bash array, right after the line that
 * declares the array. doAttachAgent and doDetachAgent hand the script file to the inherited add
 * and remove helpers. Equality compares both files and hashing uses the root only. The codes 470
 * to 474 tag this environment's events.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.play.stage;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.FileUtil;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.io.IOException;

public class Play2_2_StageEnvironment extends ServerEnvironment {

    private final File rootDir;
    private final File startScript;

    public Play2_2_StageEnvironment(final File rootDir, final File startScript) {
        this.rootDir = rootDir;
        this.startScript = startScript;
    }

    /**
     * Produces two lines separated by FileUtil.LINE_SEP. The first appends the agent library and
     * the second the smart attach parameter, each as its own quoted array element, so values
     * containing spaces stay single arguments. On Windows it logs a warning and returns an empty
     * string, so nothing is injected.
     */
    private String getTakipiActivationCode() {
        if (OSUtil.isWindows()) {            
            SmartAttachLogger.warn("Play stage 2.2+ environment not supported on Windows");
            return "";
        }
        final StringBuilder sb = new StringBuilder();        
        sb.append("java_args=( \"${java_args[@]}\" \"" + getTakipiAgentLib() + "\" )");
        sb.append(FileUtil.LINE_SEP);
        sb.append("java_args=( \"${java_args[@]}\" \"" + getSmartAttachParam() + "\" )");
        return sb.toString();
    }
    
    /**
     * Matches only a line that is "declare -a java_args", allowing surrounding whitespace.
     */
    private String getInjectionMarker() {
        return "^\\s*declare -a java_args\\s*$";
    }
    
    @Override
    protected boolean attachTakipiToScript(final MutableScript script) {
        // Unlike the 2.1 environment, which inserts at its marker, this uses insertAfterMarker.
        // The appends therefore follow the array's declaration line. The boolean result reports
        // whether the insertion happened.
        final String injectionCode = getInjectionCode(script, getTakipiActivationCode());
        return script.insertAfterMarker(getInjectionMarker(), injectionCode);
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
        } else if (!(other instanceof Play2_2_StageEnvironment)) {
            return false;
        }
        final Play2_2_StageEnvironment otherPlayStageEnvironment = (Play2_2_StageEnvironment) other;
        
        return (rootDir.equals(otherPlayStageEnvironment.rootDir)
                && startScript.equals(otherPlayStageEnvironment.startScript));
    }

    /**
     * Hashes rootDir alone. This agrees with equals, which also requires equal rootDir.
     */
    @Override
    public int hashCode() {
        return rootDir.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Play2.2 StageEnvironment (");
        builder.append(rootDir.getAbsolutePath());
        builder.append("/");
        builder.append(startScript.getName());
        builder.append(")");
        return builder.toString();
    }

    /**
     * The fixed codes 470 to 474 each map to one event of this environment. They are separate from
     * the 2.1 range of 475 to 479.
     */
    @Override
    public int getDetectionCode() {
        return 470;
    }

    @Override
    public int getAttachSuccessCode() {
        return 471;
    }

    @Override
    public int getAttachFailCode() {
        return 472;
    }

    @Override
    public int getDetachSuccessCode() {
        return 473;
    }

    @Override
    public int getDetachFailCode() {
        return 474;
    }

    @Override
    public String getReportsExtraData() {
        return rootDir.getAbsolutePath();
    }
}
