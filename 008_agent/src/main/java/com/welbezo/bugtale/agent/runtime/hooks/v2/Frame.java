/*
 * Keeps a per-thread linked stack of method frames. newFrame takes a Frame from
 * TVMOperationsImpl.frameInstance, pushes it onto the thread's f$ chain, and gives it the next
 * serial from fID$. exitFrame or popFrame later unlink it and decrement fLen$. A frame can claim
 * one of six thread context slots (pctx$, ctx$, pwctx$, wctx$, dctx$, dwctx$) when its strength is
 * above the thread's current strength, and it records that in a flag bit so exit clears the same
 * slot. resetThreadContexts rebuilds those slots from the frames still on the stack.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.codec.stt.FS;
import com.welbezo.bugtale.agent.codec.tvm.BST;
import com.welbezo.bugtale.agent.a.logging.FFLOrigin;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.memory.FrameNode;
import com.welbezo.bugtale.agent.instrument2.ReferenceStrengthUtil;
import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;
import com.welbezo.bugtale.agent.instrument2.Strength;

public class Frame extends AbstractFrame {
  /**
   * The five descriptors differ only in value type, accessor name and result type; they pass -1 as
   * the last argument, where the Locals classes pass 4.
   */
  public static final SlotDescriptor INT_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/F2", "I", "aI", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/IL;", "i", 21, -1);
  public static final SlotDescriptor OBJECT_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/F2", "Ljava/lang/Object;", "aO", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/OL;", "o", 25, -1);
  public static final SlotDescriptor LONG_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/F2", "J", "aL", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/LL;", "l", 22, -1);
  public static final SlotDescriptor FLOAT_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/F2", "F", "aF", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/FL;", "f", 23, -1);
  public static final SlotDescriptor DOUBLE_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/F2", "D", "aD", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/DL;", "d", 24, -1);

  /**
   * Number of frames hashStack walks when a deep stack is reported.
   */
  public static final int DEFAULT_STACK_DEPTH_LIMIT = 20;

  public int methodId;
  public Locals localsHead;
  public int intLocalCount;
  public ObserverList observers;
  /**
   * Bits 0x01 to 0x20 record which thread context slot this frame set, and 0x40 marks a hitless
   * frame.
   */
  private int flags;
  /**
   * resetThreadContexts indexes an array with strength - 1, so each Frame on the stack needs a
   * value from 1 to Strength.values().length - 1, or the access throws.
   */
  private int strength;
  public long ctx;

  {
    // Starting value only; newFrame and LeafFrame.link recompute depth from the frame below.
    depth = 1;
    flags = 0;
  }

  /**
   * Each accessor allocates a new node and pushes it at the head, so walking from localsHead
   * yields nodes newest first.
   */
  public IL aI() {
    return (IL) pushLocals(new IL());
  }

  public FL aF() {
    return (FL) pushLocals(new FL());
  }

  public LL aL() {
    return (LL) pushLocals(new LL());
  }

  public DL aD() {
    return  (DL) pushLocals(new DL());
  }

  public OL aO() {
    return (OL) pushLocals(new OL());
  }

  private FrameNode pushLocals(Locals node) {
    node.next = localsHead;
    return localsHead = node;
  }

  protected void resetLocals() {
  }

  public static native long gFI(int methodID, String methodSig);
  public static native void rLT(int methodID, int[] opcodes, String[] methodSigs, int size, int sampleEvery);
  public static native void sCHIC(int methodID, String methodSig);

  /**
   * Hashes up to 20 frames of t and passes the hash with originCode to native fFL2, unless
   * reporting is disabled or BST.iB returns true for that hash.
   */
  public static void reportDeepStack(int originCode, Thread t) {
    if (!TT.config.deepStackReportDisabled) {
      long stackHash = TT.tvmOperations.hashStack(t, DEFAULT_STACK_DEPTH_LIMIT);

      if (BST.iB(stackHash)) {
        return;
      }

      fFL2(originCode, stackHash);
    }
  }

  public static native void fFL2(int originCode, long stackHash);

  @Override
  protected AbstractFrame exitFrame(boolean normal, Thread t) {

    if (t.f$ == null) {
      return null;
    }

    // If this frame is not on top, unwindTo runs first and hCS$ and cSR$ are cleared; the method
    // stops with null if that emptied the stack.
    if (t.f$ != this) {
      unwindTo();

      t.hCS$ = false;
      t.cSR$ = 0;

      if (t.f$ == null) {
        return null;
      }
    }


    // Clears at most one slot, testing strengths in the same order newFrame does; newFrame sets at
    // most one of these bits per frame.
    if (hasStrongPrioritizedFlag()) {
      t.pctx$ = 0;
      clearStrongPrioritizedFlag();
    } else if (hasStrongFlag()) {
      t.ctx$ = 0;
      clearStrongFlag();
    } else if (hasWeakPrioritizedFlag()) {
      t.pwctx$ = 0;
      clearWeakPrioritizedFlag();
    } else if (hasWeakFlag()) {
      t.wctx$ = 0;
      clearWeakFlag();
    } else if (hasStrongDeprioritizedFlag()) {
      t.dctx$ = 0;
      clearStrongDeprioritizedFlag();
    } else if (hasWeakDeprioritizedFlag()) {
      t.dwctx$ = 0;
      clearWeakDeprioritizedFlag();
    }

    // CH.te is called only when the thread has no strength left, which pairs with CH.ts in
    // newFrame when the thread had none.
    if (!ReferenceStrengthUtil.hasStrength(t)) {
      CH.te();
    }

    clearHitless();

    if (observers != null) {
      // normal selects methodLeave; an exceptional exit gets methodUnwind.
      if (normal) {
        observers.methodLeave(this);
      } else {
        observers.methodUnwind(this);
      }
    }

    AbstractFrame result = (AbstractFrame) next;
    t.f$ = next;
    t.fLen$--;
    resetLocals();
    return result;
  }

  /**
   * Returns the serial of the newest frame: newFrame assigns fID$ and then increments it, so after
   * serials 0 to 4 fID$ is 5 and the result is 4.
   */
  public static Object getCurrentSerial() {
    Thread t = Thread.currentThread();

    // Handle a pending thread event before touching the frame stack
    if (t.iEU$ && !t.tPP$) {
      com.welbezo.bugtale.agent.codec.tvm.CH.rP(t);
      t.hCS$ = true;
      // cSR$ records which entry point handled the pending event: 1 here and 2 in newFrame.
      t.cSR$ = 1;
      t.iEU$ = false;
      t.pTF$ = null;
    }

    LeafFrame.releaseLeafFrame(t);
    return t.fID$ - 1;
  }
  
  public static Frame newHitlessFrame(int methodId, long ctx, int strength) {
    Frame f = newFrame(methodId, ctx, strength);
    f.setHitless();
    return f;
  }

  public static Frame newFrame(int methodId, long ctx, int strength) {
    Thread t = Thread.currentThread();

    // Unlike getCurrentSerial, this handles the pending event whatever tPP$ holds.
    if (t.iEU$) {
      com.welbezo.bugtale.agent.codec.tvm.CH.rP(t);
      t.hCS$ = true;
      t.cSR$ = 2;
      t.iEU$ = false;
      t.pTF$ = null;
    }
    // Linking any pending leaf frame first places it below the new frame.
    LeafFrame.releaseLeafFrame(t);

    Frame frame = TVMOperationsImpl.frameInstance();
    t.fLen$++;
    frame.next = (AbstractFrame) t.f$;
    t.f$ = frame;
    frame.methodId = methodId;
    frame.serial = t.fID$++;
    frame.intLocalCount = 0;
    frame.flags = 0;
    frame.strength = strength;
    frame.ctx = ctx;

    // fFTM is used as a bit mask, so if it were 255 a report would fire when fLen$ reaches 256,
    // 512 and so on.
    if ((t.fLen$ & TT.config.fFTM) == 0) {
      if (TT.config.verboseInfo) {
        LoggerUtil.info("nFF: Frame length reached threshold (" + TT.config.fFTM + ")");
      }

      reportDeepStack(FFLOrigin.FRAME.ordinal(), t);
    }

    Strength currStrength = ReferenceStrengthUtil.getStrength(t);

    // A slot is claimed only when this strength beats the thread's current strength and ctx is
    // nonzero; the flag tells exitFrame which slot to zero.
    if (currStrength.getValue() < strength && ctx != 0) {
      if (strength == Strength.STRONG_AND_PRIORITIZED.getValue()) {
        t.pctx$ = ctx;
        frame.setStrongPrioritizedFlag();
      } else if (strength == Strength.STRONG.getValue()) {
        t.ctx$ = ctx;
        frame.setStrongFlag();
      } else if (strength == Strength.WEAK_AND_PRIORITIZED.getValue()) {
        t.pwctx$ = ctx;
        frame.setWeakPrioritizedFlag();
      } else if (strength == Strength.WEAK.getValue()) {
        t.wctx$ = ctx;
        frame.setWeakFlag();
      } else if (strength == Strength.STRONG_AND_DEPRIORITIZED.getValue()) {
        t.dctx$ = ctx;
        frame.setStrongDeprioritizedFlag();
      } else if (strength == Strength.WEAK_AND_DEPRIORITIZED.getValue()) {
        t.dwctx$ = ctx;
        frame.setWeakDeprioritizedFlag();
      }
    }

    // Runs whenever the thread had no strength before this frame, whether or not a slot was
    // claimed.
    if (currStrength == Strength.NONE) {
      CH.ts();
    }

    frame.depth = frame.next == null ? 1 : ((AbstractFrame)frame.next).depth + 1;

    if (TT.config.lFS) {
      FS.iFC(methodId);
    }

    return frame;
  }

  /**
   * A null observer is ignored, with a debug log. The list is created on first use. attach runs
   * only when the list accepts the observer.
   */
  public void addObserver(FrameObserver obs) {
    if (obs == null) {
      if (TT.config.dbgM) {
        LoggerUtil.debug("aI: InstObject should not be null");
      }
      return;
    }

    if (observers == null) {
      observers = new ObserverList();
      observers.observerCount = 0;
    }

    if (!observers.addObserver(obs)) {
      return;
    }

    obs.attach(this);
  }

  /**
   * prev is the frame above this one, or null when this one is on top. The frame is unlinked
   * without the context and observer work of exitFrame, its observers are dropped, and the old
   * next is returned after next is cleared.
   */
  public Object popFrame(Object prev) {
    Frame pp = (Frame) prev;
    Thread t = Thread.currentThread();

    if (pp == null) {
      t.f$ = next;
    } else {
      pp.next = this.next;
    }

    t.fLen$--;

    if (observers != null) {
      observers = null;
    }

    resetLocals();

    AbstractFrame result = (AbstractFrame) next;
    next = null;
    return result;
  }

  /**
   * Always passes oldStack as prev, so each popped frame is spliced out below oldStack, or off the
   * thread top when oldStack is null; it stops once a frame's next is null.
   */
  public static void unwindFrames(Object stackTop, Object oldStack) {
    Frame sp = (Frame) stackTop;

    while (sp != null) {
      sp = (Frame) sp.popFrame(oldStack);
    }
  }

  /**
   * Zeroes all six slots and then walks the stack from the top, so for each strength the Frame
   * nearest the bottom wins. For example, with STRONG frames at depths 5 and 2, the one at depth 2
   * overwrites the one at depth 5 and gets the flag and ctx.
   */
  public static void resetThreadContexts() {
    Thread t = Thread.currentThread();
    t.pctx$ = 0;
    t.ctx$ = 0;
    t.pwctx$ = 0;
    t.wctx$ = 0;
    t.dctx$ = 0;
    t.dwctx$ = 0;

    Frame[] assigned = new Frame[Strength.values().length - 1]; // No NONE entry

    for (AbstractFrame currFrame = (AbstractFrame) t.f$; currFrame != null; currFrame = (AbstractFrame) currFrame.next) {
      if (currFrame instanceof Frame) {
        // Clearing the six slot bits on every Frame visited leaves flags only on the winners set
        // below.
        assigned[((Frame) currFrame).strength - 1] = (Frame) currFrame;
        ((Frame) currFrame).clearStrategyFlags();
      }
    }

    Frame f;

    if ((f = assigned[Strength.STRONG_AND_PRIORITIZED.getValue() - 1]) != null) {
      f.setStrongPrioritizedFlag();
      t.pctx$ = f.ctx;
    }

    if ((f = assigned[Strength.STRONG.getValue() - 1]) != null) {
      f.setStrongFlag();
      t.ctx$ = f.ctx;
    }

    if ((f = assigned[Strength.WEAK_AND_PRIORITIZED.getValue() - 1]) != null) {
      f.setWeakPrioritizedFlag();
      t.pwctx$ = f.ctx;
    }

    if ((f = assigned[Strength.WEAK.getValue() - 1]) != null) {
      f.setWeakFlag();
      t.wctx$ = f.ctx;
    }

    if ((f = assigned[Strength.STRONG_AND_DEPRIORITIZED.getValue() - 1]) != null) {
      f.setStrongDeprioritizedFlag();
      t.dctx$ = f.ctx;
    }

    if ((f = assigned[Strength.WEAK_AND_DEPRIORITIZED.getValue() - 1]) != null) {
      f.setWeakDeprioritizedFlag();
      t.dwctx$ = f.ctx;
    }
  }

  public void notifyMethodEnter() {
    if (observers == null) {
      return;
    }
    observers.methodEnter();
  }

  private boolean hasWeakFlag() { return hasFlag(0x08); }
  private void clearWeakFlag() { clearFlag(0x08); }
  private void setWeakFlag() { setFlag(0x08); }

  private boolean hasStrongFlag() { return hasFlag(0x02); }
  private void clearStrongFlag() { clearFlag(0x02); }
  private void setStrongFlag() { setFlag(0x02); }

  private boolean hasStrongPrioritizedFlag() { return hasFlag(0x01); }
  private void clearStrongPrioritizedFlag() { clearFlag(0x01); }
  private void setStrongPrioritizedFlag() { setFlag(0x01); }

  private boolean hasWeakPrioritizedFlag() { return hasFlag(0x04); }
  private void clearWeakPrioritizedFlag() { clearFlag(0x04); }
  private void setWeakPrioritizedFlag() { setFlag(0x04); }

  private boolean hasStrongDeprioritizedFlag() { return hasFlag(0x10); }
  private void clearStrongDeprioritizedFlag() { clearFlag(0x10); }
  private void setStrongDeprioritizedFlag() { setFlag(0x10); }

  private boolean hasWeakDeprioritizedFlag() { return hasFlag(0x20); }
  private void clearWeakDeprioritizedFlag() { clearFlag(0x20); }
  private void setWeakDeprioritizedFlag() { setFlag(0x20); }

  public boolean isHitless() { return hasFlag(0x40); }
  private void clearHitless() { clearFlag(0x40); }
  protected final void setHitless() { setFlag(0x40); }
  
  /**
   * Covers the six slot bits but not the hitless bit 0x40.
   */
  private void clearStrategyFlags() { clearFlag(0x3F); }

  private boolean hasFlag(int flag) { return (flags & flag) != 0; }
  private void clearFlag(int flag) { flags &= ~flag; }
  private void setFlag(int flag) { flags |= flag; }
}
