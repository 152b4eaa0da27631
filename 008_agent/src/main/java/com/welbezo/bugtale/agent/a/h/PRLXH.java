/*
 * Reports to a native h when elapsed wall time reaches a threshold. sh compares the time since
 * prst$ or wprst$ against prth$ or wprth$ and, when the threshold is reached, calls hn and zeroes
 * the matching id so it is not reported again. hn and hr both run h with prid$ and wprid$ cleared
 * for the duration of the call.
 */
package com.welbezo.bugtale.agent.a.h;

public class PRLXH {
    
    public static final String HN_METHOD_NAME = "hn";
    public static final String HN_METHOD_DESC = "(JJJ)Ljava/lang/String;";

    public static final String HR_METHOD_NAME = "hr";
    public static final String HR_METHOD_DESC = "(JJJ)Ljava/lang/String;";

    public static final String SH_METHOD_NAME = "sh";
    public static final String SH_METHOD_DESC = "()V";

    public static String hn(long duration, long threshold, long classId) {
        return runWithSavedIds(duration, threshold, classId);
    }

    public static String hr(long duration, long threshold, long classId) {
        return runWithSavedIds(duration, threshold, classId);
    }

    // Clears the thread's ids during the native call and restores them afterwards
    private static String runWithSavedIds(long duration, long threshold, long classId) {
        Thread thread = Thread.currentThread();

        long saved1 = thread.prid$;
        long saved2 = thread.wprid$;

        thread.prid$ = 0;
        thread.wprid$ = 0;

        try {
            return h(duration, threshold, classId);
        } finally {
            // The ids are restored in finally, so an exception from h still leaves both ids as
            // they were.
            thread.wprid$ = saved2;
            thread.prid$ = saved1;
        }
    }

    private static native String h(long duration, long threshold, long classId);

    public static void hInit() {
        h(-1, -1, -1);
    }

    public static void sh() {
        Thread currentThread = Thread.currentThread();

        if (currentThread.prdc$ > 0 && currentThread.prid$ > 0) {
            long elapsed = System.currentTimeMillis() - currentThread.prst$;

            if (elapsed >= currentThread.prth$) {
                hn(elapsed, currentThread.prth$, currentThread.prid$);
                currentThread.prid$ = 0;
            }
        }

        // This check runs only when prdc$ is 0, so a positive prdc$ suppresses it. For example,
        // with wprst$ 1,000, now 1,600 and wprth$ 500, the elapsed 600 reaches the threshold and
        // hn receives (600, 500, wprid$).
        if (currentThread.prdc$ == 0 && currentThread.wprdc$ > 0 && currentThread.wprid$ > 0) {
            long elapsed = System.currentTimeMillis() - currentThread.wprst$;

            if (elapsed >= currentThread.wprth$) {
                hn(elapsed, currentThread.wprth$, currentThread.wprid$);
                currentThread.wprid$ = 0;
            }
        }
    }
}
