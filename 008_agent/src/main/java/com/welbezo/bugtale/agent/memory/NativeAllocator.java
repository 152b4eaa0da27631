/*
 * Logs once, when the class loads, that the native allocator is in use. resetThread clears a
 * thread's per-thread fields and uses TT.config.lM to choose how frames are cleared, while
 * prepareThread does nothing.
 */
package com.welbezo.bugtale.agent.memory;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.runtime.hooks.v2.AbstractFrame;

public abstract class NativeAllocator {

    static {
        LoggerUtil.info("Neo memory: using native allocator");
    }

    public static void prepareThread(Thread t) {
    }

    public static void resetThread(Thread t) {
        // clean frames
        if (TT.config.lM) {
            t.iS$ = null;
        } else {
            AbstractFrame.popAllFramesOf(t);
            t.lF$ = null;
            t.f$ = null;
        }

        t.tobj$ = null;
        t.crb$ = null;
        t.amn$ = null;
        t.fst$ = null;
        t.pTF$ = null;

        // A nonzero fLen$ here is only logged, and it is set to zero either way.
        if (t.fLen$ != 0) {
            LoggerUtil.warn("GP.rt: Expected fLen$ to be 0, but was " + t.fLen$);
        }
        t.fLen$ = 0;
    }
}
