/*
 * Adds the agent's options to the bin/jetty script under a Jetty 7, 8 or 9 root directory, and
 * removes them on detach, through the base class's file helpers. The script hook supplies two bash
 * array appends and the RUN_ARGS line they belong at. The root directory, as passed by
 * JettyEnvironmentDetector, is the identity for equals, hashCode and reports.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.jetty;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.FileUtil;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.io.IOException;

public class Jetty789Environment extends ServerEnvironment {
    /**
     * Must be non-null, because equals, hashCode, toString and getReportsExtraData all dereference
     * it without a check.
     */
    private final File rootDir;
    private final File jettyScriptFile;

    public Jetty789Environment(File rootDir) {
        this.rootDir = rootDir;
        jettyScriptFile = new File(rootDir, OSUtil.getScriptPath("bin/jetty"));
    }

    /**
     * Emits two lines separated by FileUtil.LINE_SEP, each appending one element to the
     * JAVA_OPTIONS bash array: first the agent library, then the smart-attach parameter. On
     * Windows it logs a warning and returns an empty string.
     */
    private String getTakipiActivationCode() {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Jetty environment (7/8/9) not supported on Windows");
            return "";
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append("JAVA_OPTIONS+=(\"" + getTakipiAgentLib() + "\")");
            sb.append(FileUtil.LINE_SEP);
            sb.append("JAVA_OPTIONS+=(\"" + getSmartAttachParam() + "\")");
            return sb.toString();
        }
    }

    private String getInjectionMarker() {
        // RUN_ARGS=(${JAVA_OPTIONS[@]} --pfile ....
        return "^\\s*RUN_ARGS\\=\\(\\$\\{JAVA_OPTIONS\\[\\@\\]\\}\\s+.*$";
    }

    @Override
    protected boolean attachTakipiToScript(MutableScript script) {
        final String injectionCode = getInjectionCode(script, getTakipiActivationCode());
        // The marker is the line that expands ${JAVA_OPTIONS[@]} into RUN_ARGS, and the array
        // appends only reach the java command if they are in effect by that line.
        return script.insertAtMarker(getInjectionMarker(), injectionCode);
    }

    @Override
    protected boolean doAttachAgent() throws IOException {
        return addTakipiCodeToFile(jettyScriptFile);
    }

    @Override
    protected boolean doDetachAgent() throws IOException {
        return removeTakipiCodeFromFile(jettyScriptFile);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Jetty789Environment)) {
            return false;
        }
        final Jetty789Environment otherJettyEnvironment = (Jetty789Environment) other;
        return this.rootDir.equals(otherJettyEnvironment.rootDir);
    }

    @Override
    public int hashCode() {
        return rootDir.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JettyEnvironment(7/8/9) (");
        builder.append(rootDir.getAbsolutePath());
        builder.append(")");
        return builder.toString();
    }

    @Override
    public int getDetectionCode() {
        // Codes 455 to 459 are this environment's block, next to Jetty6Environment's 450 to 454.
        return 455;
    }

    @Override
    public int getAttachSuccessCode() {
        return 456;
    }

    @Override
    public int getAttachFailCode() {
        return 457;
    }

    @Override
    public int getDetachSuccessCode() {
        return 458;
    }

    @Override
    public int getDetachFailCode() {
        return 459;
    }

    @Override
    public String getReportsExtraData() {
        return rootDir.getAbsolutePath();
    }
}
