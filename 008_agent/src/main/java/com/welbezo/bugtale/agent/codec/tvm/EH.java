/*
 * Receives thrown and caught exceptions from hooks and decides which ones the native layer
 * reports. Each entry point first applies the global pause (Thread.pA$) through pauseThread and
 * unpauseThread, then filters on thread flags and configuration before calling handleException.
 * handleException flushes an earlier pending report, skips a rethrow from a finally block and
 * drops unreportable throwables. It asks HS whether to report, and under an AdTh slot calls the
 * native t and marks the report pending (hPE$) for CH to finish. Throwables that are not reported
 * go to TKM.aEtl.
 */
package com.welbezo.bugtale.agent.codec.tvm;
import com.welbezo.bugtale.agent.runtime.tvm.TKM;
import com.welbezo.bugtale.agent.runtime.tvm.HS;
import com.welbezo.bugtale.agent.a.logging.TT;

/*
 Intercepts thrown and caught exceptions and hands reportable ones
 to the native layer.
 */
public class EH {

    /*
     Entry point for thrown exceptions.
     */
    public static void h(final Throwable t) {
        final Thread thread = Thread.currentThread();

        // While Thread.pA$ is set, each thread clears its state once and then ignores events; the
        // first event after pA$ clears unpauses the thread and continues with normal handling.
        if (Thread.pA$) {
            pauseThread(thread);
            return;
        } else if (thread.iP$) {
            unpauseThread(thread);
        }

        if (!Thread.ie$ || thread.pRET$ || thread.iFC$ > 0) return;

        if (TT.config == null || TT.config.dCB) {
            return;
        }

        // Executing the agent logic.
        handleException(thread, t, false);
    }

    /*
     Entry point for caught exceptions.
     */
    public static void cH(final Throwable t) {
        final Thread thread = Thread.currentThread();

        if (Thread.pA$) {
            pauseThread(thread);
            return;
        } else if (thread.iP$) {
            unpauseThread(thread);
        }

        // Unlike h, this also skips caught exceptions while eNCC$ is positive, that is, inside a
        // function entered through ieNCC and not yet left through deNCC.
        if (!Thread.ie$
                || thread.pRET$
                || thread.eNCC$ > 0
                || thread.iFC$ > 0) return;
        if (TT.config == null || TT.config.dCB) {
            return;
        }

        // Executing the agent logic.
        handleException(thread, t, true);
    }

    /*
     Incrementing the variable when a function, that may swallow the unhandled exception,
      is entered.
     */
    public static void ieNCC() {
        final Thread thread = Thread.currentThread();
        if (Thread.pA$) {
            pauseThread(thread);
            return;
        } else if (thread.iP$) {
            unpauseThread(thread);
        }
        thread.eNCC$++;
    }

    /*
     Decrementing the variable when a function that may swallow the unhandled exception,
      is exited.
     */
    public static void deNCC() {
        final Thread thread = Thread.currentThread();
        if (Thread.pA$) {
            pauseThread(thread);
            return;
        } else if (thread.iP$) {
            unpauseThread(thread);
        }
        thread.eNCC$--;
    }

    public static native void t(final Throwable tobj, final boolean isCaught);

    private static void handleException(final Thread thread, final Throwable throwable, final boolean isCaught) {
        // If iEU$ is still set, an earlier unwind was not ended by a CH catch handler, so its
        // pending report is flushed before the new exception is handled.
        if (thread.iEU$) {
            CH.rP(thread);
            thread.hCS$ = true;
            thread.cSR$ = 3;
            thread.pTF$ = null;
        }
        thread.iEU$ = true;
        if (thread.pTF$ != null) {
            // A CH finally handler stored this object in pTF$, so the same throwable rethrown from
            // the finally block is not handled again.
            if (thread.pTF$ == throwable) {
                // Just re-throwing this exception at the same cur depth
                thread.pTF$ = null;
                return;
            } else {
                thread.pTF$ = null;
            }
        }
        // Null, control-flow and non-assertion Error throwables leave the thread with hk$ 0 and
        // hi$ -1, the same values pauseThread uses for a cleared thread.
        if (!isReportable(throwable)) {
            // Clear out new state and target details.
            thread.hk$ = 0;
            thread.hi$ = -1;
            return;
        }
        boolean instrToReportThrowable;
        if (TT.config.lM) {
            instrToReportThrowable = HS.aHL(thread, 0, throwable.exh$, throwable);
        } else {
            instrToReportThrowable = HS.aH(thread, 0, throwable.exh$, throwable);
        }

        // Set throwable
        if (throwable != null && throwable.hk$ == 0) {
            // Only set if not already set.
            throwable.hi$ = thread.hi$;
            throwable.hk$ = thread.hk$;
        }

        boolean unreported = true;
        // The AdTh slot is held only around the native call: tobj$ is set before t and hPE$ after
        // it, so a later CH catch handler can report; the finally releases the slot even if t
        // throws.
        if (instrToReportThrowable) {
            try {
                unreported = !AdTh.sah();
                if (!unreported) {
                    thread.tobj$ = throwable;
                    t(throwable, isCaught);
                    thread.hPE$ = true;
                }
            } finally {
                if (!unreported) {
                    AdTh.rls();
                }
            }
        }

        // This covers both a throwable that HS declined and one that AdTh refused.
        if (unreported) {
            TKM.aEtl(throwable);
        }
    }

    private static boolean isReportable(final Throwable throwable) {
        if (throwable == null) {
            return false;
        } else if (isControlFlow(throwable)) {
            return false;
        }

        // Only AssertionError and its subclasses pass among Errors: an OutOfMemoryError returns
        // false, while an IOException returns true.
        if (throwable instanceof Error) {
            if (throwable instanceof AssertionError) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    private static boolean isControlFlow(final Throwable throwable) {
        if (throwable.iE$) return true;

        String className = throwable.getClass().getName();

        // Comparing exact names matches only these classes, not their subclasses, and needs none
        // of them loaded.
        if (className.equals("play.mvc.results.Result")
                || className.equals("org.jruby.exceptions.JumpException$FlowControlException")
                || className.equals("scala.runtime.NonLocalReturnControl")) {
            return true;
        }

        return false;
    }

    public static void pauseThread(final Thread thread) {
        if (thread.iP$) return;

        thread.hPE$ = false;
        thread.tobj$ = null;
        thread.hi$ = -1;
        thread.hk$ = 0;
        thread.iEU$ = false;
        thread.pTF$ = null;
        thread.sh$ = 0;
        // te here and ts in unpauseThread are called as a pair, only when iSP$ is positive.
        if (thread.iSP$ > 0) {
            com.welbezo.bugtale.agent.a.h.CH.te();
        }

        thread.iP$ = true;
    }

    public static void unpauseThread(final Thread thread) {
        if (!thread.iP$) return;

        if (thread.iSP$ > 0) {
            com.welbezo.bugtale.agent.a.h.CH.ts();
        }
        thread.iP$ = false;
    }
}
