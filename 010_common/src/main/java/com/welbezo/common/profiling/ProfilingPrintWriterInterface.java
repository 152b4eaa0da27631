/*
 * Adapts a PrintWriter to ProfilingInterface so each string written is printed as its own line.
 */
package com.welbezo.common.profiling;

import java.io.PrintWriter;

public class ProfilingPrintWriterInterface implements ProfilingInterface {

    private final PrintWriter pw;

    public static ProfilingInterface wrap(PrintWriter pw) {
        return new ProfilingPrintWriterInterface(pw);
    }

    private ProfilingPrintWriterInterface(PrintWriter pw) {
        this.pw = pw;
    }

    public void write(String s) {
        // Whether output reaches its target immediately depends on how the caller built the
        // writer.
        pw.println(s);
    }

}
