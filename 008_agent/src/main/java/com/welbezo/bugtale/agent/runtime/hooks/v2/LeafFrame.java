/*
 * Provides a per-thread frame, kept in lF$, that is put on the frame chain only when needed.
 * leafFrame marks it pending through cIL$. releaseLeafFrame, or the next leafFrame call, links it
 * onto f$ and detaches it from lF$, so a later leafFrame obtains a new instance. An unlinked leaf
 * exits by clearing cIL$, while a linked one exits like a normal Frame.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

public class LeafFrame extends Frame {
  public static final SlotDescriptor INT_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/LF2", "I", null, null, "i", 21, -1, true);
  public static final SlotDescriptor OBJECT_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/LF2", "Ljava/lang/Object;", null, null, "o", 25, -1, true);
  public static final SlotDescriptor LONG_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/LF2", "J", null, null, "l", 22, -1, true);
  public static final SlotDescriptor FLOAT_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/LF2", "F", null, null, "f", 23, -1, true);
  public static final SlotDescriptor DOUBLE_TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/LF2", "D", null, null, "d", 24, -1, true);

  /**
   * True once link has placed this frame on the thread's f$ chain; it decides how exitFrame,
   * unwindTo and popFrame behave.
   */
  private boolean linked;

  public LeafFrame() {
  }

  public static LeafFrame leafFrameHitless(int methodId) {
    LeafFrame frame = leafFrame(methodId);
    frame.setHitless();
    return frame;
  }

  public static LeafFrame leafFrame(int methodId) {
    Thread t = Thread.currentThread();

    // A leaf still pending from an earlier call is linked onto the chain before this one is handed
    // out.
    if (t.cIL$) {
      ((LeafFrame) t.lF$).link(t);
    }

    if (t.lF$ == null) {
      t.lF$ = TVMOperationsImpl.leafFrameInstance();
    }
    t.cIL$ = true;
    LeafFrame frame = (LeafFrame) t.lF$;
    frame.methodId = methodId;
    frame.linked = false;
    return frame;
  }

  public static void popLeafFrame(Thread t) {
    LeafFrame frame;

    if ((frame = (LeafFrame) t.lF$) == null) {
      return;
    }

    frame.exitFrame(false, t);
  }

  public static void releaseLeafFrame(Thread t) {
    if (t.cIL$) {
      LeafFrame t$lF = (LeafFrame) t.lF$;
      t$lF.link(t);
    }
  }

  @Override
  protected final AbstractFrame exitFrame(boolean normal, Thread t) {
    if (linked) {
      resetLocals();
      return super.exitFrame(normal, t);
    } else {
      resetLocals();
      t.cIL$ = false;
      return null;
    }
  }

  @Override
  public void unwindTo() {
    if (linked) {
      super.unwindTo();
    }
  }

  /**
   * Pushes this frame onto f$ and sets depth the same way newFrame does; clearing lF$ and cIL$
   * ends its pending state.
   */
  private void link(Thread t) {
    next = (AbstractFrame) t.f$;
    t.f$ = this;
    t.fLen$++;
    depth = next == null ? 1 : ((AbstractFrame)next).depth + 1;
    linked = true;
    t.lF$ = null;
    t.cIL$ = false;
  }

  @Override
  public Object popFrame(Object prev) {
    // An unlinked leaf's next is first set to the thread's current top, so super.popFrame returns
    // that top.
    if (!linked) {
      next = (AbstractFrame) Thread.currentThread().f$;
    }
    return super.popFrame(prev);
  }
}
