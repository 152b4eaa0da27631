/*
 * Injects the agent's launch options into the two shell files of a service-style Jetty 6 install,
 * an init.d script and its defaults file, and removes them again on detach. The base class's file
 * helpers do the editing, and the script hook here supplies the text and the marker line it goes
 * after. Equality, hashing and toString all use the same pair of files.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.jetty;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.JavaUtil;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;

public class Jetty6Environment extends ServerEnvironment {
    /**
     * Either file may be null. A null file is skipped, and it counts as success when attaching or
     * detaching.
     */
    private final File jettyInitD;
    private final File jettyDefault;

    public Jetty6Environment(File jettyInitD, File jettyDefault) {
        this.jettyInitD = jettyInitD;
        this.jettyDefault = jettyDefault;
    }

    /**
     * Builds a line that re-assigns JAVA_OPTIONS to its current value plus the agent options, so
     * settings already in the script are kept. On Windows it logs a warning and yields an empty
     * string.
     */
    private String getTakipiActivationCode() {
        if (OSUtil.isWindows()) {
            SmartAttachLogger.warn("Jetty 6 environment not supported for windows");
            return "";
        } else {
            final String takipiCode = "JAVA_OPTIONS=\"$JAVA_OPTIONS " + getTakipiAgentInjection() + "\"";
            return takipiCode;
        }
    }

    /**
     * Matches any line that assigns JAVA_OPTIONS, so the activation line goes after the script's
     * own assignment and builds on it.
     */
    private String getInjectionMarker() {
        return "^.*JAVA_OPTIONS\\=.*$";
    }

    @Override
    protected boolean attachTakipiToScript(MutableScript script) {
        final String injectionCode = getInjectionCode(script, getTakipiActivationCode());
        return script.insertAfterMarker(getInjectionMarker(), injectionCode);
    }

    @Override
    protected boolean doAttachAgent() {
        // Both results are computed before the AND, so a failure on the init.d file does not stop
        // the defaults file from being changed.
        final boolean initDAttach = jettyInitD != null ? addTakipiCodeToFile(jettyInitD) : true;
        final boolean defaultAttach = jettyDefault != null ? addTakipiCodeToFile(jettyDefault) : true;
        return initDAttach && defaultAttach;
    }

    @Override
    protected boolean doDetachAgent() {
        final boolean initDRemove = jettyInitD != null ? removeTakipiCodeFromFile(jettyInitD) : true;
        final boolean defaultRemove = jettyDefault != null ? removeTakipiCodeFromFile(jettyDefault) : true;
        return initDRemove && defaultRemove;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Jetty6Environment)) {
            return false;
        }
        final Jetty6Environment otherJetty6Environment = (Jetty6Environment) other;

        return JavaUtil.safeEquals(this.jettyInitD, otherJetty6Environment.jettyInitD) && JavaUtil.safeEquals(this.jettyDefault, otherJetty6Environment.jettyDefault);
    }

    @Override
    public int hashCode() {
        // A null file contributes 0, and when both are set their hashes are XORed. This follows
        // equals, which compares the same pair.
        int result = jettyInitD != null ? jettyInitD.hashCode() : 0;
        if (jettyDefault != null) {
            result ^= jettyDefault.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        // With both files set this gives "Jetty6Environment (/etc/init.d/jetty :
        // /etc/default/jetty)". With one file null, only the other path appears.
        StringBuilder builder = new StringBuilder();
        builder.append("Jetty6Environment (");
        if (jettyInitD != null) {
            builder.append(jettyInitD.getAbsolutePath());
            if (jettyDefault != null) {
                builder.append(" : ");
                builder.append(jettyDefault.getAbsolutePath());
            }
        } else if (jettyDefault != null) {
            builder.append(jettyDefault.getAbsolutePath());
        }
        builder.append(")");
        return builder.toString();
    }

    @Override
    public int getDetectionCode() {
        // Codes 450 to 454 are this environment's block, and Jetty789Environment uses 455 to 459,
        // so reports can tell the two apart.
        return 450;
    }

    @Override
    public int getAttachSuccessCode() {
        return 451;
    }

    @Override
    public int getAttachFailCode() {
        return 452;
    }

    @Override
    public int getDetachSuccessCode() {
        return 453;
    }

    @Override
    public int getDetachFailCode() {
        return 454;
    }

    @Override
    public String getReportsExtraData() {
        // Unlike Jetty789Environment and PlayRunEnvironment, this environment reports no root
        // path.
        return null;
    }
}
