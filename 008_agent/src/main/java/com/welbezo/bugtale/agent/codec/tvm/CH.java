/*
 * Ends exception unwinds reported by the catch, finally and uncaught hooks. Each hook pops tracked
 * frames, either to guard levels through LTF.pTM or to a target through TT.tvmOperations. The
 * catch and uncaught variants then pass a report left pending by EH.handleException (hPE$) to the
 * native method c, unless Thread.pA$ pauses the agent, and clear the pending state. The finally
 * variants only pop frames and remember the throwable in pTF$.
 */
package com.welbezo.bugtale.agent.codec.tvm;
import com.welbezo.bugtale.agent.a.logging.TT;

import com.welbezo.bugtale.agent.runtime.hooks.v2.LTF;
import com.welbezo.bugtale.agent.memory.FrameNode;

/*
 Tracks unwinding operations on the current thread and hands a pending
 exception attached to the thread down to the JNI layer.
 */
public class CH {

    public static void hC(final Throwable throwable, final Object target) {
        final Thread thread = Thread.currentThread();
        if (thread.pRET$) return;
        popToTarget(thread, target, false, throwable);
        // Nothing is reported unless EH.handleException left a pending report; when one is pending
        // it is cleared even while Thread.pA$ suppresses the native call.
        if (!thread.hPE$) return;
        if (!Thread.pA$) {
            c(throwable, false);
        }
        thread.hPE$ = false;
        thread.tobj$ = null;
    }

    public static void hCL3(final Throwable throwable, int upCatchGuard, int downCatchGuard) {
        // Guards below 2 become -1 before reaching LTF.pTM, so 0 or 1 maps to -1 while 5 stays 5.
        upCatchGuard = upCatchGuard < 2 ? -1 : upCatchGuard;

        final Thread thread = Thread.currentThread();
        if (thread.pRET$) return;
        popToFrame(thread, upCatchGuard, downCatchGuard, 0, false, throwable);
        if (!thread.hPE$) return;
        // Copies the throwable's tags onto the thread only when the thread has none (hk$ of 0);
        // EH.handleException copies tags the other way, onto untagged throwables.
        if (throwable != null && thread.hk$ == 0) {
            thread.hi$ = throwable.hi$;
            thread.hk$ = throwable.hk$;
        }
        if (!Thread.pA$) {
            c(throwable, false);
        }
        thread.hPE$ = false;
        thread.tobj$ = null;
    }

    public static void hCL(final Throwable throwable,
                           final int level,
                           final int stackDepth) {
        final Thread thread = Thread.currentThread();
        if (thread.pRET$) return;
        // The single level is passed as both guards, and stackDepth goes to the third argument of
        // LTF.pTM.
        popToFrame(thread, level, level, stackDepth, false, throwable);
        if (!thread.hPE$) return;
        if (throwable != null && thread.hk$ == 0) {
            thread.hi$ = throwable.hi$;
            thread.hk$ = throwable.hk$;
        }
        if (!Thread.pA$) {
            c(throwable, false);
        }
        thread.hPE$ = false;
        thread.tobj$ = null;
    }

    /** Handles the unwind from a finally block. */
    public static void hFL3(final Throwable throwable, int upCatchGuard, int downCatchGuard) {
        upCatchGuard = upCatchGuard < 2 ? -1 : upCatchGuard;

        final Thread thread = Thread.currentThread();
        // Finally handlers never report and do not check pRET$.
        popToFrame(thread, upCatchGuard, downCatchGuard, 0, true, throwable);
    }

    public static void hFL(final Throwable throwable,
                           final int level,
                           final int stackDepth) {
        final Thread thread = Thread.currentThread();
        popToFrame(thread, level, level, stackDepth, true, throwable);
    }

    public static void hF(final Throwable throwable, final Object target) {
        final Thread thread = Thread.currentThread();
        popToTarget(thread, target, true, throwable);
    }

    public static void hTU(final Throwable throwable) {
        final Thread thread = Thread.currentThread();
        if (thread.pRET$) return;
        // Pops the whole stack and reports even an exception not reported when thrown; then, as
        // the catch handlers, it ends the unwind (iEU$, hPE$), or the thread's next exception
        // would flush it again as c(null, true).
        TT.tvmOperations.popAll();
        if (!Thread.pA$) {
            c(throwable, false);
        }
        thread.iEU$ = false;
        thread.hPE$ = false;
        thread.tobj$ = null;
    }

    public static void rP(final Thread thread) {
        // EH.handleException calls this when a new exception arrives while an earlier unwind is
        // still open; the earlier pending report is sent with c(null, true), the only call here
        // that passes true.
        if (thread.hPE$ && !thread.pRET$) {
            if (!Thread.pA$) {
                c(null, true);
            }
            thread.hPE$ = false;
            return;
        }
    }

    public static native void c(final Throwable throwable,
                                final boolean reportFromAll);

    private static void popToFrame(final Thread t,
                                   final int upCatchGuard, final int downCatchGuard,
                                   final int level,
                                   final boolean isFinal,
                                   final Throwable throwable) {
        // handled is true when no unwind was in progress; only when one was in progress are hCS$
        // and cSR$ reset after popping.
        final boolean handled = !t.iEU$;
        // Clear current exception
        t.iEU$ = false;
        // For finally handlers the throwable is kept so EH.handleException can skip the same
        // object when it is rethrown at the end of the block; catch handlers clear it.
        t.pTF$ = (isFinal ? throwable : null);
        LTF.pTM(upCatchGuard, downCatchGuard, level);
        if (!handled) {
            t.hCS$ = false;
            t.cSR$ = 0;
        }
    }

    private static void popToTarget(final Thread t,
                                    final Object target,
                                    final boolean isFinal,
                                    final Throwable throwable) {
        // Here hCS$ and cSR$ are reset when an unwind was in progress and the throwable is either
        // null or carries an hk$ tag different from the thread's.
        boolean handled = (
                t.iEU$ && (throwable == null || throwable.hk$ != t.hk$)
        );
        // Clear current exception
        t.iEU$ = false;
        t.pTF$ = (isFinal ? throwable : null);

        if (target != null) {
            // The target must be a boxed Long or a FrameNode; any other type fails the cast, and null
            // pops everything.
            if (target instanceof Long) {
                TT.tvmOperations.popToMe(((Long)target).longValue());
            } else {
                TT.tvmOperations.popToMe((FrameNode) target);
            }
        } else {
            TT.tvmOperations.popAll();
        }

        if (handled) {
            t.hCS$ = false;
            t.cSR$ = 0;
        }
    }
}
