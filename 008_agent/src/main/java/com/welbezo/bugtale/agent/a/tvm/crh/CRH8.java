/*
 * Forwards formatted-message log calls with an optional throwable to CH.l under kind 8, behind the
 * crcc$ reentry flag and XLLC.sl(8, payload). Each overload passes desc, message, context and
 * method, then an argument count, two argument slots and the throwable.
 */
package com.welbezo.bugtale.agent.a.tvm.crh;

import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.CH;

public class CRH8
        extends CRH {
    public static void log(Object context, String className, Object method, Object desc, String message, Object[] args, Throwable throwable, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(8, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // The whole args array sits in the first argument slot with count 0, unlike the -1 used by
        // CRH6. The second slot is null, which keeps the throwable in the same position as in the
        // other overloads.
        CH.l(threshold, (byte) 8, System.currentTimeMillis(), desc, message, context, method, 0, args, null, throwable, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Throwable throwable, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(8, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 8, System.currentTimeMillis(), desc, message, context, method, 1, arg0, null, throwable, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Object method, Object desc, String message, Object arg0, Object arg1, Throwable throwable, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(8, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // Two arguments give count 2 and fill both slots before the throwable.
        CH.l(threshold, (byte) 8, System.currentTimeMillis(), desc, message, context, method, 2, arg0, arg1, throwable, null, null, null);
        currentThread.crcc$ = 0;
    }
}
