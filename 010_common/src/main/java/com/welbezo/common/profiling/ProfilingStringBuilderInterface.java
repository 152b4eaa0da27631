/*
 * Adapts a StringBuilder to ProfilingInterface so profiling output builds up in memory.
 */
package com.welbezo.common.profiling;

public class ProfilingStringBuilderInterface implements ProfilingInterface {

    private final StringBuilder sb;

    public static ProfilingInterface wrap(StringBuilder sb) {
        return new ProfilingStringBuilderInterface(sb);
    }

    private ProfilingStringBuilderInterface(StringBuilder sb) {
        this.sb = sb;
    }

    public void write(String s) {
        // A newline follows each string, so successive writes stay on separate lines, as with the
        // PrintWriter variant.
        sb.append(s).append('\n');
    }

}
