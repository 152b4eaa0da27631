/*
 * Forwards log calls that carry an org.apache.log4j Priority to CH.l under kind 7, once XLLC.sl(7,
 * payload) accepts them, guarded by the same per-thread crcc$ flag as the other CRH classes. The
 * overloads take context, level, event and throwable in different orders, some with a class name.
 * Each rearranges them into one CH.l shape: event, context, level, throwable, then seven null
 * slots.
 */
package com.welbezo.bugtale.agent.a.tvm.crh;

import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.CH;

import org.apache.log4j.Priority;

public class CRH7
        extends CRH {
    public static void log(Object context, Object event, Priority level, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(7, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // No throwable here, so the slot after level is null; unlike CRH6 and CRH8 there is no
        // count slot, and the remaining values are all null.
        CH.l(threshold, (byte) 7, System.currentTimeMillis(), event, context, level, null, null, null, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, Object event, Throwable throwable, Priority level, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(7, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 7, System.currentTimeMillis(), event, context, level, throwable, null, null, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    /**
     * Level comes before event in this signature, but CH.l still gets event first and level third.
     */
    public static void log(Object context, Priority level, Object event, Throwable throwable, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(7, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 7, System.currentTimeMillis(), event, context, level, throwable, null, null, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, Priority level, Object event, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(7, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        CH.l(threshold, (byte) 7, System.currentTimeMillis(), event, context, level, null, null, null, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }

    public static void log(Object context, String className, Priority level, Object event, Throwable throwable, int payload) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.crcc$ != 0 || !XLLC.sl(7, payload)) {
            return;
        }
        currentThread.crcc$ = 1;
        // The trailing null slots are the same as in every other overload here, so CH.l can read
        // kind 7 calls by position alone.
        CH.l(threshold, (byte) 7, System.currentTimeMillis(), event, context, level, throwable, null, null, null, null, null, null, null);
        currentThread.crcc$ = 0;
    }
}
