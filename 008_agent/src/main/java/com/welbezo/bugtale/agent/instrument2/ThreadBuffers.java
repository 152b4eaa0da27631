package com.welbezo.bugtale.agent.instrument2;

/**
 * The per-thread event buffer of CH.l, kept in fields of the thread: crb$ holds each event's
 * twelve argument slots, crpi$ its event type (0 marks an empty position) and crbi$ the next
 * position. An event past the buffer's end is dropped.
 */
public final class ThreadBuffers {

    private ThreadBuffers() {
    }

    public static boolean hasBuffer(Thread thread) {
        return thread.crb$ != null;
    }

    public static void allocBuffer(Thread thread, int size) {
        thread.crpi$ = new byte[size];
        thread.crbi$ = 0;
        thread.crb$ = new Object[size];
    }

    public static void storeEvent(Thread thread, int pos, int methodId, byte eventType,
                                  Object arg1, Object arg2, Object arg3, Object arg4,
                                  Object arg5, Object arg6, Object arg7, Object arg8,
                                  Object arg9, Object arg10, Object arg11, Object arg12) {
        if (pos >= thread.crb$.length) {
            return;
        }
        thread.crb$[pos] = new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12};
        thread.crpi$[pos] = eventType;
    }

    public static int bufferPos(Thread thread) {
        return thread.crbi$;
    }

    public static void advancePos(Thread thread) {
        if (thread.crbi$ < thread.crb$.length) {
            thread.crbi$++;
        }
    }

    /**
     * The number of events stored.
     */
    public static int bufferSize(Thread thread) {
        return thread.crbi$;
    }

    static Object[] eventAt(Thread thread, int pos) {
        return (Object[]) thread.crb$[pos];
    }

    static byte eventTypeAt(Thread thread, int pos) {
        return thread.crpi$[pos];
    }

    public static void clearSlot(Thread thread, int pos) {
        thread.crb$[pos] = null;
    }
}
