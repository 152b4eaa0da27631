/*
 * Formats a byte count as truncated whole megabytes plus the exact byte count; for example,
 * 1572864 gives "1 MB (1572864 bytes)".
 */
package com.welbezo.bugtale.service.diag;

public class ProfilingLoggerUtil {
    public static final int BYTES_IN_MEGABYTE = 1024 * 1024;

    public static String toByteSizeString(final long bytes) {
        return Long.toString(bytes / BYTES_IN_MEGABYTE) + " MB" + " " + "(" + bytes + " bytes)";
    }
}
