/*
 * Writes the stack traces of all live JVM threads to a PrintWriter, and can repeat the dump
 * several times with a pause between rounds. dumpJavaThreads prints the settings first, sleeps
 * before every round after the first, and stops with a marker if the sleep reports interruption.
 * Each round takes one snapshot with Thread.getAllStackTraces and prints every thread's name, hex
 * id, state, daemon flag, priority and frames.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.common.util.timing.TimingUtil;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Dumps threads using standard Java stack traces.
 */
public class ThreadDumper {

    private final PrintWriter pw;

    public ThreadDumper(PrintWriter pw) {
        this.pw = pw;
    }

    public void dumpJavaThreads() {
        // One round with no sleep, since the sleep only happens before the second and later
        // rounds.
        dumpJavaThreads(1, 0);
    }

    public void dumpJavaThreads(int iterations, int interval) {
        pw.println("Iterations:   " + iterations);
        pw.println("Interval:     " + interval + " ms");
        pw.println();

        // An iterations value of zero or less prints only the header lines.
        for (int i = 0; i < iterations; i++) {
            if (i > 0) {
                if (!TimingUtil.safeSleep(interval)) {
                    pw.println("[ THREAD DUMP INTERRUPTED ]");
                    pw.println();
                    return;
                }
            }

            // Round headers are printed only when there is more than one round, so a single dump
            // stays compact.
            if (iterations > 1) {
                pw.println("DUMPING THREADS (iteration " + (i + 1) + "/" + iterations + "):");
                pw.println();
            }
            printThreads();
        }

    }

    private void printThreads() {
        // This is a snapshot: threads started afterwards are missing, and the map's iteration
        // order is unspecified.
        Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> threadStackTrace : threadStackTraces.entrySet()) {
            Thread thread = threadStackTrace.getKey();
            StackTraceElement[] stackTrace = threadStackTrace.getValue();
            printThread(thread, stackTrace);
        }
    }

    private void printThread(Thread thread, StackTraceElement[] stackTrace) {
        pw.print("  \"" + thread.getName() + "\"");
        // The id is printed in hex; for example, id 26 prints as 1a.
        pw.print(" (id " + Long.toHexString(thread.getId()) + "): ");
        pw.print(thread.getState() + ", ");
        pw.print((thread.isDaemon() ? "daemon" : "foreground") + ", ");
        pw.print("prio " + thread.getPriority());
        pw.println();

        for (StackTraceElement stackTraceElement : stackTrace) {
            pw.println("    " + stackTraceElement);
        }

        pw.println();
    }

}
