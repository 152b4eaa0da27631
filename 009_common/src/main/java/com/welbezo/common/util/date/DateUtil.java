package com.welbezo.common.util.date;

public class DateUtil {

    /**
     * The current wall-clock time in milliseconds since the epoch.
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static String nowAsMillisString() {
        return Long.toString(nowMillis());
    }
}
