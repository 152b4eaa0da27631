/*
 * Records events per thread and later replays them. l appends an event with up to twelve object
 * arguments to the calling thread's buffer, ts and te bracket a span by marking and clearing the
 * thread's sequence mark, and r walks the buffer through an EventDispatcher and folds the per-slot
 * return codes into one result. State lives in fields on Thread itself (ctl$, crti$, crpi$, crbi$,
 * crb$) and in ThreadIdentity and ThreadBuffers, and each method works on the calling thread. When
 * DH.ePTL is set, te wipes the buffer through clr and l refuses to record while crti$ is -1.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument2.BooleanFlag;
import com.welbezo.bugtale.agent.instrument2.EventDispatcher;
import com.welbezo.bugtale.agent.instrument2.EventRecord;
import com.welbezo.bugtale.agent.instrument2.FrameSlots;
import com.welbezo.bugtale.agent.instrument2.ReturnCode;
import com.welbezo.bugtale.agent.instrument2.ThreadBuffers;
import com.welbezo.bugtale.agent.instrument2.ThreadIdentity;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class CH {

    public static final String INTERNAL_NAME =
        Type.getInternalName(CH.class);

    public static final String TRANS_END_METHOD_NAME = "te";
    public static final String TRANS_END_METHOD_DESC = "()V";

    public static final String L_METHOD_NAME = "l";
    /**
     * These name and descriptor constants match the methods' signatures; L_METHOD_DESC spells out
     * an int, a byte and twelve Object parameters, the same as l.
     */
    public static final String L_METHOD_DESC = "(IB" + buildObjectDesc() + ")V";

    /**
     * l treats this methodId as a no-op.
     */
    public static final int INVALID_MESSAGE_COUNT = -1;

    /**
     * On a thread's first call, l assigns an id and allocates a buffer, then stores the event at
     * the current buffer position. The sequence is incremented before the position advances, and
     * neither changes when canRecord refuses.
     */
    public static void l(int methodId, byte eventType,
                         Object arg1, Object arg2, Object arg3, Object arg4,
                         Object arg5, Object arg6, Object arg7, Object arg8,
                         Object arg9, Object arg10, Object arg11, Object arg12) {
        // A value of -1 returns before any thread state is created.
        if (methodId == INVALID_MESSAGE_COUNT) {
            return;
        }

        Thread currentThread = Thread.currentThread();

        if (!ThreadIdentity.hasId(currentThread)) {
            ThreadIdentity.assignId(currentThread);
        }

        if (!ThreadBuffers.hasBuffer(currentThread)) {
            ThreadBuffers.allocBuffer(currentThread, methodId);
        }

        if (!canRecord(currentThread)) {
            return;
        }

        ThreadBuffers.storeEvent(currentThread, ThreadBuffers.bufferPos(currentThread), methodId, eventType, arg1, arg2, arg3, arg4,
                arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12);

        ThreadIdentity.incrementSeq(currentThread);

        ThreadBuffers.advancePos(currentThread);
    }

    public static void ts() {
        Thread currentThread = Thread.currentThread();

        if (!ThreadIdentity.hasId(currentThread)) {
            ThreadIdentity.assignId(currentThread);
        }
        
        ThreadIdentity.markSeq(currentThread);
    }

    public static void te() {
        if (DH.ePTL) {
            clr();
        }

        ThreadIdentity.clearMark(Thread.currentThread());
    }

    /**
     * r replays slots 0 to bufferSize - 1 through a fresh dispatcher and returns a ReturnCode
     * value minus one. SUCCESS wins over ABORTED, and ABORTED wins over PENDING; a buffer with no
     * success, no abort and ctl$ false, including an empty one, also yields SUCCESS - 1.
     */
    public static int r(byte[] eventTypes, long[] classIds, int[] messageCounts,
                        String[] returnTypes, String[] signatures) {
        Thread currentThread = Thread.currentThread();

        // A thread that has never recorded returns SKIPPED - 1 without building an EventRecord.
        if (!ThreadBuffers.hasBuffer(currentThread)) {
            return ReturnCode.SKIPPED - 1;
        }

        EventRecord eventRecord = EventRecord.create(eventTypes, classIds, messageCounts, returnTypes, signatures);
        int bufferSize = ThreadBuffers.bufferSize(currentThread);

        try {
            EventDispatcher dispatcher = EventDispatcher.create();

            FrameSlots frameSlots = new FrameSlots();
            BooleanFlag earlyFinishFlag = new BooleanFlag();

            boolean foundSuccess = false;
            boolean foundAborted = false;

            for (int i = 0; i < bufferSize; i++) {
                int returnCode;
                try {
                    returnCode = dispatcher.dispatch(currentThread, i, frameSlots, eventRecord, earlyFinishFlag);
                } finally {
                    // Slots are cleared in finally so one dispatch's frame values do not carry
                    // into the next, even when dispatch throws before reaching the outer handler.
                    frameSlots.clearSlots();
                }

                if (returnCode == ReturnCode.SUCCESS) {
                    foundSuccess = true;
                } else {
                    if (returnCode == ReturnCode.ABORTED) {
                        foundAborted = true;
                    }

                    // Every non-success entry is erased from the record; an ABORTED entry is
                    // erased too, but it is remembered for the final code.
                    eventRecord.clearAt(i);
                }
            }

            if (foundSuccess) {
                return ReturnCode.SUCCESS - 1;
            }

            if (foundAborted) {
                return ReturnCode.ABORTED - 1;
            }

            // With no success or abort, a true ctl$, left by canRecord refusing an event, turns
            // the result into PENDING.
            if (currentThread.ctl$) {
                return ReturnCode.PENDING - 1;
            }

            return ReturnCode.SUCCESS - 1;
        } catch (Throwable t) {
            try {
                String message = new StringBuilder("Cerebro-R: ")
                        .append(t.getClass().getSimpleName())
                        .append(": ")
                        .append(t.getMessage())
                        .toString();
                LoggerUtil.logToService(message);
            } catch (Throwable ignored) {}

            return ReturnCode.FAILED - 1;
        }
    }

    /**
     * clr resets state in order: it zeroes crpi$, sets crbi$ to 0, clears each crb$ slot and
     * lowers ctl$. A thread with no buffer is left untouched.
     */
    public static void clr() {
        Thread currentThread = Thread.currentThread();

        if (!ThreadBuffers.hasBuffer(currentThread)) {
            return;
        }

        clearBuffer(currentThread);
        resetBufferIndex(currentThread);
        clearArgs(currentThread);
        resetCtl(currentThread);
    }

    private static void resetCtl(Thread thread) {
        thread.ctl$ = false;
    }

    private static boolean canRecord(Thread thread) {
        if (!DH.ePTL) {
            return true;
        }

        // ctl$ keeps the outcome so r can later report PENDING. For example, crti$ == -1 sets ctl$
        // true and the event is dropped, while any other value lets the event be recorded.
        thread.ctl$ = thread.crti$ == -1L;

        if (!thread.ctl$) {
            return true;
        }

        return false;
    }

    /**
     * Bytes are zeroed from the start, stopping at the first byte that is already 0, so only the
     * leading non-zero run is cleared.
     */
    private static void clearBuffer(Thread thread) {
        byte[] pipelineBuffer = thread.crpi$;

        for (int i = 0; i < pipelineBuffer.length; i++) {
            if (pipelineBuffer[i] == 0) {
                break;
            }

            pipelineBuffer[i] = 0;
        }
    }

    private static void resetBufferIndex(Thread thread) {
        thread.crbi$ = 0;
    }

    private static void clearArgs(Thread thread) {
        // A thread without crb$ has no argument slots to clear.
        if (thread.crb$ == null) {
            return;
        }

        for (int i = 0; i < thread.crb$.length; i++) {
            ThreadBuffers.clearSlot(thread, i);
        }
    }

    private static String buildObjectDesc() {
        StringBuilder sb = new StringBuilder();

        // Twelve copies match l's twelve Object parameters.
        for (int i = 0; i < 12; i++) {
            sb.append("Ljava/lang/Object;");
        }

        return sb.toString();
    }
}
