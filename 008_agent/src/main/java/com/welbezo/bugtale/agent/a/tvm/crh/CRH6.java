/*
 * Forwards message-and-argument log calls to CH.l under kind 6, once XLLC.sl(6, payload) accepts
 * the payload and only while the per-thread flag crcc$ is clear. Every overload sets crcc$ around
 * the call, passes the shared CRH threshold and the current time, and puts desc before method in
 * the CH.l argument list. A count slot tells CH.l how the following five slots are filled. It is 0
 * for a plain message, -1 for an args array, and 1 to 5 for separate arguments.
 */
package com.welbezo.bugtale.agent.a.tvm.crh;

import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.CH;

public class CRH6
        extends CRH {
    /**
     * Object message with a throwable: count 0, and all five argument slots are null.
     */
    public static void log(Object context, String className, Object method, Object desc, Object message, Throwable thrown, int payload) {
        Thread currentThread = Thread.currentThread();
        // crcc$ is a different flag from the tlcc$ checked in XMH, so a CRH call and an XMH hook
        // on the same thread do not block each other; when crcc$ is set, XLLC.sl is not called at
        // all.
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        // Set before CH.l so that any logging CH.l does on this thread returns at the check above;
        // it is cleared right after CH.l returns.
        currentThread.crcc$ = 1;
        // CH.l receives threshold, kind 6, timestamp, context, desc, method, message, throwable,
        // count and then five argument slots, fourteen values in all.
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, thrown, 0, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    /**
     * Message only: the throwable slot and all argument slots are null.
     */
    public static void log(Object context, String className, Object method, Object desc, String message, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 0, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    /**
     * The whole args array goes into the first argument slot, marked by count -1 rather than by
     * its length.
     */
    public static void log(Object context, String className, Object method, Object desc, String message, Object[] args, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, -1, args, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    /**
     * Same call as the Object-message overload; only the static type of message differs.
     */
    public static void log(Object context, String className, Object method, Object desc, String message, Throwable thrown, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, thrown, 0, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    /**
     * A CharSequence message is passed just as the String and Object ones are.
     */
    public static void log(Object context, String className, Object method, Object desc, CharSequence message, Throwable thrown, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, thrown, 0, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    /**
     * From here on the count equals the number of separate arguments: one argument gives count 1,
     * with arg0 first and the other four slots null.
     */
    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 1, arg0, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 2, arg0, arg1, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // Three arguments give count 3, and the last two slots stay null.
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 3, arg0, arg1, arg2, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 4, arg0, arg1, arg2, arg3, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // Five arguments fill every slot with count 5, the largest count any overload passes.
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 5, arg0, arg1, arg2, arg3, arg4);
        currentThread.crcc$ = 0;
    }

    // Overloads with more than five arguments record only the first five.
    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // arg5 is not passed and the count stays 5, so CH.l sees the same shape as for the
        // five-argument overload.
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 5, arg0, arg1, arg2, arg3, arg4);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // Seven arguments: arg5 and arg6 are dropped.
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 5, arg0, arg1, arg2, arg3, arg4);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 5, arg0, arg1, arg2, arg3, arg4);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 5, arg0, arg1, arg2, arg3, arg4);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(6, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // Ten arguments: arg5 to arg9 are dropped, and the count is still 5.
        CH.l(threshold, (byte) 6, System.currentTimeMillis(), context, desc, method, message, null, 5, arg0, arg1, arg2, arg3, arg4);
        currentThread.crcc$ = 0;
    }
}
