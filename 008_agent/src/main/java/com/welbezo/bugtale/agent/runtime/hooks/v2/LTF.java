/*
 * Keeps a per-thread stack of two-int entries in fields on Thread: the iS$ array, the top pointer
 * iSP$ and the unwind mark iUSP$. Instrumented code pushes entries with the nSP variants and pops
 * them with the p* methods. It also tracks six context slots per thread, one per strength. Each
 * push writes an instruction index and a zero, advances iSP$ by two and returns the index of the
 * second int; pops and gCF use that index as the frame index. Update methods fill an empty slot
 * and record iSP$, and tcos$ counts filled slots, with CH.ts() run when the count leaves zero and
 * CH.te() when it returns to zero. Each thread checks a global pause flag only when gIS or gIS3 is
 * called.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.codec.tvm.EH;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;
import com.welbezo.bugtale.agent.instrument2.Strength;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;

import java.util.Arrays;

public class LTF {
    /**
     * Added to a frame index, this gives the slot holding the instruction index: a push at iSP$ 4
     * returns 5, and 5 + -1 = 4 holds the index. Pops use frameIdx - (-1) - 2 = frameIdx - 1 to
     * get back to the entry's start.
     */
    public static final int INSTRUCTION_INDEX_OFFSET = -1;
    public static final int FRAME_ID_OFFSET = -2;
    /**
     * Ints per entry: the instruction index, then a slot each push sets to zero.
     */
    public static final int SIZE_OF_ENTRY = 2;

    /**
     * Each descriptor here names this class as its owner; OL.TYPE repeats OBJECT_TYPE's text but
     * with OL as the owner.
     */
    public static final SlotDescriptor INT_TYPE = new SlotDescriptor(
            "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "I",
            "aI", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/IL;", "i",
            21, Integer.MAX_VALUE);
    public static final SlotDescriptor OBJECT_TYPE = new SlotDescriptor(
            "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "Ljava/lang/Object;",
            "aO", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/OL;", "o",
            25, Integer.MAX_VALUE);
    public static final SlotDescriptor LONG_TYPE = new SlotDescriptor(
            "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "J", "aL",
            "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/LL;", "l",
            22, Integer.MAX_VALUE);
    public static final SlotDescriptor FLOAT_TYPE = new SlotDescriptor(
            "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "F", "aF",
            "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/FL;", "f",
            23, Integer.MAX_VALUE);
    public static final SlotDescriptor DOUBLE_TYPE = new SlotDescriptor(
            "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "D", "aD",
            "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/DL;", "d",
            24, Integer.MAX_VALUE);

    /**
     * Descriptor shared by the u* update methods, each of which takes one long context and returns
     * void.
     */
    public static final String UPDATE_CTX_DESC = "(J)V";
    public static final String UPDATE_METHOD_PREFIX = "u";

    /**
     * Builds the update method name for a strength value: STRONG gives "uctx", and NONE gives the
     * no-op "unonctx".
     */
    public static String getCtxUpdateMethodName(int type) {
        return UPDATE_METHOD_PREFIX + ctxKindSuffix(type);
    }

    /**
     * (I)V fits pnonctx and pnonctx3. (II)V fits the pops that also take an unwind pointer, such
     * as pctx.
     */
    public static final String POP_ME_DESC = "(I)V";
    public static final String POP_ME_LOCAL_HASH_DESC = "(II)V";

    /**
     * Uses the same mapping with prefix "p": STRONG gives "pctx", and STRONG_AND_PRIORITIZED gives
     * "ppctx".
     */
    public static String getPopMethodName(int type) {
        return "p" + ctxKindSuffix(type);
    }

    private static TakipiAgentLogger logger = new TakipiAgentLogger();
    /**
     * A single ten-int array shared by all threads; gIS3 hands it out when a thread's own stack is
     * not to be written.
     */
    private static int[] emptyStack = new int[10];

    /**
     * Sets the global flag; a repeat call logs nothing and changes nothing. Threads react only at
     * their next gIS or gIS3 call.
     */
    public static void pA() {
        if (Thread.pA$) return;
        LoggerUtil.info("Received pause signal, pausing agent");
        Thread.pA$ = true;
    }

    /**
     * Clears the global flag, again only logging when it actually changes.
     */
    public static void uPA() {
        if (!Thread.pA$) return;
        LoggerUtil.info("Received un-pause signal, un-pausing agent");
        Thread.pA$ = false;
    }

    /**
     * Push that may decline: it returns 1 and leaves the stack alone when the stack holds no
     * entry, when the entry would not fit, or when the top is more than two entries above iUSP$.
     * It never moves iUSP$. So with iUSP$ 6, pushes at sp 6, 8 and 10 go through, and the one at
     * 12 returns 1.
     */
    public static int nSP3(int instructionIndex) {
        Thread thread = Thread.currentThread();
        int sp = thread.iSP$;
        // A real push here starts at sp 2 or more and returns at least 3. pnonctx3 ignores frame
        // indexes below 2, so a declined push is never popped.
        if (sp < 2) return 1;
        int[] stack = thread.iS$;
        int idx = sp + SIZE_OF_ENTRY - 1;
        if (idx >= stack.length) return 1;
        if (sp - thread.iUSP$ > 4) {
            return 1;
        }
        thread.iSP$ += SIZE_OF_ENTRY;
        stack[sp++] = instructionIndex;
        stack[sp] = 0;
        return sp;
    }

    /**
     * Push with no checks: it assumes iS$ exists and has room for two more ints. With iSP$ 4 it
     * writes the index at 4 and zero at 5, sets iSP$ and iUSP$ to 6, and returns 5.
     */
    public static int nSP(int instructionIndex) {
        Thread thread = Thread.currentThread();
        int sp = thread.iSP$;
        int[] stack = thread.iS$;
        // iSP$ is advanced first, while the local sp still holds the old top for the two writes.
        thread.iSP$ += SIZE_OF_ENTRY;
        thread.iUSP$ = thread.iSP$;
        stack[sp++] = instructionIndex;
        stack[sp] = 0;
        return sp;
    }

    /**
     * Like nSP, but doubles the array first if the entry's second int would land past its end. For
     * example, with length 1024 and iSP$ 1023, idx is 1024, so the array grows to 2048.
     */
    public static int nSPR(int instructionIndex) {
        Thread thread = Thread.currentThread();
        int idx = thread.iSP$ + SIZE_OF_ENTRY - 1;
        if (idx >= thread.iS$.length) {
            growStack(thread);
        }
        // Read only after growStack, because growStack replaces iS$ with a new array.
        int sp = thread.iSP$;
        int[] stack = thread.iS$;
        thread.iSP$ += SIZE_OF_ENTRY;
        thread.iUSP$ = thread.iSP$;
        stack[sp++] = instructionIndex;
        stack[sp] = 0;
        return sp;
    }

    /**
     * Like nSP, but creates the array on first use with TT.config.iSS ints, or 1024 when that is
     * zero. It does not check for room.
     */
    public static int nSPA(int instructionIndex) {
        Thread thread = Thread.currentThread();
        if (thread.iS$ == null) {
            int size;
            if (TT.config.iSS == 0) {
                LoggerUtil.warn("InitialStackSize configuration parameter value is zero. Using default value: 1024");
                size = 1024;
            } else {
                size = TT.config.iSS;
            }

            thread.iS$ = new int[size];
        }
        int sp = thread.iSP$;
        int[] stack = thread.iS$;
        thread.iSP$ += SIZE_OF_ENTRY;
        thread.iUSP$ = thread.iSP$;
        stack[sp++] = instructionIndex;
        stack[sp] = 0;
        return sp;
    }

    /**
     * Combines nSPA's lazy allocation with nSPR's growth check, in that order so that the check
     * has an array to measure.
     */
    public static int nSPAR(int instructionIndex) {
        Thread thread = Thread.currentThread();
        if (thread.iS$ == null) {
            int size;
            if (TT.config.iSS == 0) {
                LoggerUtil.warn("InitialStackSize configuration parameter value is zero. Using default value: 1024");
                size = 1024;
            } else {
                size = TT.config.iSS;
            }

            thread.iS$ = new int[size];
        }
        int idx = thread.iSP$ + SIZE_OF_ENTRY - 1;
        if (idx >= thread.iS$.length) {
            growStack(thread);
        }
        int sp = thread.iSP$;
        int[] stack = thread.iS$;
        thread.iSP$ += SIZE_OF_ENTRY;
        thread.iUSP$ = thread.iSP$;
        stack[sp++] = instructionIndex;
        stack[sp] = 0;
        return sp;
    }

    /**
     * Stores a local hash for the thread without returning it.
     */
    public static void rH(int hash) {
        Thread thread = Thread.currentThread();
        thread.lH$ = hash;
    }

    /**
     * Each sH overload reduces its value to an int, stores it in the thread's lH$ and also returns
     * it.
     */
    public static int sH(int i) {
        Thread thread = Thread.currentThread();
        thread.lH$ = i;
        return i;
    }

    public static int sH(float f) {
        // Raw IEEE bit pattern, so 1.0f gives 0x3F800000.
        int i = Float.floatToIntBits(f);
        Thread thread = Thread.currentThread();
        thread.lH$ = i;
        return i;
    }

    public static int sH(long l) {
        // XORs the high and low 32-bit halves, the same result Long.hashCode gives:
        // 0x0000000100000002 gives 1 ^ 2 = 3.
        int i = (int) (l ^ ((l >>> 32L)));
        Thread thread = Thread.currentThread();
        thread.lH$ = i;
        return i;
    }

    public static int sH(double d) {
        // The same fold applied to the double's bit pattern, matching Double.hashCode.
        long l = Double.doubleToLongBits(d);
        int i = (int) (l ^ ((l >>> 32L)));
        Thread thread = Thread.currentThread();
        thread.lH$ = i;
        return i;
    }

    public static int sH(Object o) {
        // A null argument throws NullPointerException here, before lH$ changes.
        int i = o.hashCode();
        Thread thread = Thread.currentThread();
        thread.lH$ = i;
        return i;
    }

    /**
     * Returns the thread's array after bringing the thread in line with the global pause flag. It
     * is null if no allocating push has run on this thread.
     */
    public static int[] gIS() {
        Thread thread = Thread.currentThread();

        // EH is called only when the thread's iP$ differs from the global flag, so the usual path
        // is one comparison.
        if (Thread.pA$ != thread.iP$) {
            if (Thread.pA$) {
                EH.pauseThread(thread);
            } else {
                EH.unpauseThread(thread);
            }
        }

        return thread.iS$;
    }

    /**
     * Like gIS, but returns the shared emptyStack in three cases: the stack is empty, the top is
     * more than two entries above iUSP$, or the next entry would not fit. These mirror nSP3's
     * refusals.
     */
    public static int[] gIS3() {
        Thread thread = Thread.currentThread();

        if (Thread.pA$ != thread.iP$) {
            if (Thread.pA$) {
                EH.pauseThread(thread);
            } else {
                EH.unpauseThread(thread);
            }
        }

        int sp = thread.iSP$;
        if (sp == 0 || sp - thread.iUSP$ > 4) {
            return emptyStack;
        }
        int[] stack = thread.iS$;
        int idx = sp + SIZE_OF_ENTRY - 1;
        if (idx >= stack.length) {
            return emptyStack;
        }
        return thread.iS$;
    }

    /**
     * Frame index of the top entry: iSP$ 6 gives 5, the value the push returned.
     */
    public static int gCF() {
        Thread thread = Thread.currentThread();
        return thread.iSP$ + INSTRUCTION_INDEX_OFFSET;
    }

    /**
     * Frame index of the entry made by the last push that set iUSP$: iUSP$ 6 gives 5.
     */
    public static int gUSP() {
        Thread thread = Thread.currentThread();
        return thread.iUSP$ - 1;
    }

    public static int gLH() {
        Thread thread = Thread.currentThread();
        return thread.lH$;
    }

    /**
     * Unwinds in one step: it stores the local hash, sets the top to just past entry frameIdx, and
     * releases every context set at or above that point. Unlike the pops, it keeps the entry itself.
     */
    public static void pTM(int frameIdx, int unwindSp, int localHash) {
        Thread thread = Thread.currentThread();
        thread.lH$ = localHash;
        // With frameIdx 5 this leaves iSP$ at 6, so the entry at 4 and 5 stays. An unwindSp of 7
        // then sets iUSP$ to 8.
        resetFrames(frameIdx);
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;
    }

    // Moves the stack pointer and drops every context owned by a frame above it
    private static void resetFrames(int frameIdx) {
        Thread thread = Thread.currentThread();
        // For example, frameIdx 5 gives a top of 6, just past the kept entry.
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET;
        int f = thread.iSP$;

        // With no slot filled there is nothing to clear, and CH.te() must not run again.
        if (thread.tcos$ == 0) return;

        // A context is dropped if it was set at a pointer at or above the new top, since only an
        // unwound frame's pop could have released it.
        if (thread.pctxfi$ >= f) {
            thread.pctxfi$ = -1;
            thread.pctx$ = 0L;

            thread.tcos$ -= 1;
        }

        if (thread.ctxfi$ >= f) {
            thread.ctxfi$ = -1;
            thread.ctx$ = 0L;

            thread.tcos$ -= 1;
        }

        if (thread.pwctxfi$ >= f) {
            thread.pwctxfi$ = -1;
            thread.pwctx$ = 0L;
            thread.tcos$ -= 1;
        }

        if (thread.wctxfi$ >= f) {
            thread.wctxfi$ = -1;
            thread.wctx$ = 0L;
            thread.tcos$ -= 1;
        }

        if (thread.dctxfi$ >= f) {
            thread.dctxfi$ = -1;
            thread.dctx$ = 0L;
            thread.tcos$ -= 1;
        }

        if (thread.dwctxfi$ >= f) {
            thread.dwctxfi$ = -1;
            thread.dwctx$ = 0L;
            thread.tcos$ -= 1;
        }

        // Ends the context span only when this reset released the last filled slot.
        if (thread.tcos$ == 0)
            CH.te();
    }

    /**
     * NONE, and any value reaching default, maps to "nonctx", whose update and pop methods do
     * nothing.
     */
    private static String ctxKindSuffix(int type) {
        switch (Strength.fromValue(type)) {
            case STRONG_AND_PRIORITIZED:
                return "pctx";
            case STRONG:
                return "ctx";
            case WEAK_AND_PRIORITIZED:
                return "pwctx";
            case WEAK:
                return "wctx";
            case STRONG_AND_DEPRIORITIZED:
                return "dctx";
            case WEAK_AND_DEPRIORITIZED:
                return "dwctx";
            case NONE:
                return "nonctx";
            default:
                return "nonctx";
        }
    }

    /**
     * Target for NONE-strength updates; it accepts the call and records nothing.
     */
    public static void unonctx(long context) {
        // noop
    }

    /**
     * The first context of this kind wins, and a later call is ignored while the slot is set. The
     * slot records the current iSP$, so a pop that restores exactly that pointer, or a pTM whose
     * new top is at or below it, clears the slot. CH.ts() runs before the count leaves zero.
     */
    public static void upctx(long context) {
        Thread thread = Thread.currentThread();
        if (thread.pctx$ == 0L) {
            if (thread.tcos$ == 0) {
                CH.ts();
            }
            thread.pctx$ = context;
            thread.pctxfi$ = thread.iSP$;
            thread.tcos$ += 1;
        }
    }

    /**
     * Same rule as upctx, applied to ctx$ and ctxfi$.
     */
    public static void uctx(long context) {
        Thread thread = Thread.currentThread();
        if (thread.ctx$ == 0L) {
            if (thread.tcos$ == 0) {
                CH.ts();
            }
            thread.ctx$ = context;
            thread.ctxfi$ = thread.iSP$;
            thread.tcos$ += 1;
        }
    }

    /**
     * Same rule as upctx, applied to pwctx$ and pwctxfi$.
     */
    public static void upwctx(long context) {
        Thread thread = Thread.currentThread();
        if (thread.pwctx$ == 0L) {
            if (thread.tcos$ == 0) {
                CH.ts();
            }
            thread.pwctx$ = context;
            thread.pwctxfi$ = thread.iSP$;
            thread.tcos$ += 1;
        }
    }

    /**
     * Same rule as upctx, applied to wctx$ and wctxfi$.
     */
    public static void uwctx(long context) {
        Thread thread = Thread.currentThread();
        if (thread.wctx$ == 0L) {
            if (thread.tcos$ == 0) {
                CH.ts();
            }
            thread.wctx$ = context;
            thread.wctxfi$ = thread.iSP$;
            thread.tcos$ += 1;
        }
    }

    /**
     * Same rule as upctx, applied to dctx$ and dctxfi$.
     */
    public static void udctx(long context) {
        Thread thread = Thread.currentThread();
        if (thread.dctx$ == 0L) {
            if (thread.tcos$ == 0) {
                CH.ts();
            }
            thread.dctx$ = context;
            thread.dctxfi$ = thread.iSP$;
            thread.tcos$ += 1;
        }
    }

    /**
     * Same rule as upctx, applied to dwctx$ and dwctxfi$.
     */
    public static void udwctx(long context) {
        Thread thread = Thread.currentThread();
        if (thread.dwctx$ == 0L) {
            if (thread.tcos$ == 0) {
                CH.ts();
            }
            thread.dwctx$ = context;
            thread.dwctxfi$ = thread.iSP$;
            thread.tcos$ += 1;
        }
    }

    /**
     * Pop for NONE strength; it leaves the stack pointer where it is.
     */
    public static void pnonctx(int frameIdx) {
        // noop
    }

    /**
     * Pops the entry by setting iSP$ to frameIdx - 1, and never touches iUSP$. A frameIdx below 2
     * can only be the 1 that a declined nSP3 returns, so nothing is popped.
     */
    public static void pnonctx3(int frameIdx) {
        if (frameIdx < 2) return;
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
    }

    /**
     * Moves the top back to the entry's start (frameIdx 5 gives iSP$ 4) and sets iUSP$ to unwindSp
     * + 1. It clears the prioritized strong slot only if that slot was set when iSP$ equalled the
     * restored value.
     */
    public static void ppctx(int frameIdx, int unwindSp) {
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;
        if (thread.pctxfi$ == thread.iSP$) {
            thread.pctx$ = 0L;
            thread.pctxfi$ = -1;
            thread.tcos$ -= 1;
            if (thread.tcos$ == 0)
                CH.te();
        }
    }

    /**
     * Same pop as ppctx, but it checks and clears the strong slot.
     */
    public static void pctx(int frameIdx, int unwindSp) {
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;

        if (thread.ctxfi$ == thread.iSP$) {
            thread.ctx$ = 0L;
            thread.ctxfi$ = -1;
            thread.tcos$ -= 1;
            if (thread.tcos$ == 0)
                CH.te();
        }
    }

    /**
     * Same pop as ppctx, but it checks and clears the prioritized weak slot.
     */
    public static void ppwctx(int frameIdx, int unwindSp) {
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;
        if (thread.pwctxfi$ == thread.iSP$) {
            thread.pwctx$ = 0L;
            thread.pwctxfi$ = -1;
            thread.tcos$ -= 1;
            if (thread.tcos$ == 0)
                CH.te();
        }
    }

    /**
     * Same pop as ppctx, but it checks and clears the weak slot.
     */
    public static void pwctx(int frameIdx, int unwindSp) {
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;

        if (thread.wctxfi$ == thread.iSP$) {
            thread.wctx$ = 0L;
            thread.wctxfi$ = -1;
            thread.tcos$ -= 1;
            if (thread.tcos$ == 0)
                CH.te();
        }
    }

    /**
     * Same pop as ppctx, but it checks and clears the deprioritized strong slot.
     */
    public static void pdctx(int frameIdx, int unwindSp) {
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;

        if (thread.dctxfi$ == thread.iSP$) {
            thread.dctx$ = 0L;
            thread.dctxfi$ = -1;
            thread.tcos$ -= 1;
            if (thread.tcos$ == 0)
                CH.te();
        }
    }

    /**
     * Same pop as ppctx, but it checks and clears the deprioritized weak slot.
     */
    public static void pdwctx(int frameIdx, int unwindSp) {
        Thread thread = Thread.currentThread();
        thread.iSP$ = frameIdx - INSTRUCTION_INDEX_OFFSET - SIZE_OF_ENTRY;
        thread.iUSP$ = unwindSp - INSTRUCTION_INDEX_OFFSET;

        if (thread.dwctxfi$ == thread.iSP$) {
            thread.dwctx$ = 0L;
            thread.dwctxfi$ = -1;
            thread.tcos$ -= 1;
            if (thread.tcos$ == 0)
                CH.te();
        }
    }

    /**
     * Doubles the length once and keeps the contents, so 1024 becomes 2048. Callers read iS$ again
     * afterwards, because the array object changes.
     */
    private static void growStack(Thread thread) {
        int length = thread.iS$.length;
        int newLen = length << 1;
        thread.iS$ = Arrays.copyOf(thread.iS$, newLen);
        TakipiAgentLogger.diagLog("LTF: reallocating stack for Thread \"" + thread.getName() + "\" to size " + newLen);
    }
}
