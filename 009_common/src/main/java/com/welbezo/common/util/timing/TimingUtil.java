package com.welbezo.common.util.timing;

public class TimingUtil {

    /**
     * Put current thread to sleep. On interruption during Thread.sleep operates silently without
     * throwing.
     *
     * @param millis time to sleep in milliseconds
     * @return false if sleep was interrupted, true otherwise
     */
    public static boolean safeSleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Catching clears the thread's interrupt flag, so callers must check the return value
            // to notice interruption.
            return false;
        }
    }
}
