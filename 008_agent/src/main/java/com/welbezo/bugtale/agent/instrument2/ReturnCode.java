package com.welbezo.bugtale.agent.instrument2;

/**
 * Outcome of dispatching one buffered event. CH.r reports a code minus one, so the values start
 * at 1.
 */
public final class ReturnCode {

    public static final int SUCCESS = 1;
    public static final int ABORTED = 2;
    public static final int PENDING = 3;
    public static final int SKIPPED = 4;
    public static final int FAILED = 5;

    private ReturnCode() {
    }
}
