package com.welbezo.bugtale.agent.instrument2;

/**
 * The thread's Cerebro state in crti$: 0 before the thread is known, -1 outside a transaction
 * (CH refuses to record then when ePTL is on), and inside a transaction one more than the number
 * of events recorded since CH.ts marked its start.
 */
public final class ThreadIdentity {

    private static final long NO_MARK = -1L;

    private ThreadIdentity() {
    }

    public static boolean hasId(Thread thread) {
        return thread.crti$ != 0L;
    }

    public static void assignId(Thread thread) {
        thread.crti$ = NO_MARK;
    }

    public static void incrementSeq(Thread thread) {
        if (thread.crti$ > 0L) {
            thread.crti$++;
        }
    }

    public static void markSeq(Thread thread) {
        thread.crti$ = 1L;
    }

    public static void clearMark(Thread thread) {
        thread.crti$ = NO_MARK;
    }
}
