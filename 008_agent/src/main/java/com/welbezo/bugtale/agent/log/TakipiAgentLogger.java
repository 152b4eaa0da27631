/*
 * Sends agent log and diagnostic messages to native methods. log and diagLog ignore a missing
 * native binding, while flush and flushDiag let UnsatisfiedLinkError propagate.
 */
package com.welbezo.bugtale.agent.log;

import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.instrument2.LogSink;

public class TakipiAgentLogger implements LogSink {

    @Override
    public final void log(int level, String message, boolean flush) {
        try {
            jniLog(level, message, flush);
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }
    }

    private static native void jniLog(int level, String message, boolean flush);

    public static void diagLog(String message) {
        // Diagnostic messages are dropped unless TT.config.diagLogEnabled is set.
        if (!TT.config.diagLogEnabled) return;
        try {
            jniDiagLog(message);
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }
    }

    private static native void jniDiagLog(String message);

    public static void flush() {
        // Passes a level of -1 with a null message as the flush request.
        jniLog(-1, null, false);
    }

    public static void flushDiag() {
        jniDiagLog(null);
    }
}
