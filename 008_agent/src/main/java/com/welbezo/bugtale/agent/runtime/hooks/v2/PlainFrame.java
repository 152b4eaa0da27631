/*
 * Pushes a frame that carries no method data. It is counted in the thread's iFC$ rather than
 * fLen$, and exiting just moves the top to next.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

public class PlainFrame extends AbstractFrame {
  public static PlainFrame newPlainFrame() {
    Thread current = Thread.currentThread();
    current.iFC$++;
    PlainFrame newFrame = new PlainFrame();
    newFrame.next = (AbstractFrame) current.f$;
    current.f$ = newFrame;
    newFrame.depth = newFrame.next == null ? 1 : ((AbstractFrame)newFrame.next).depth + 1;
    return newFrame;
  }

  @Override
  protected final AbstractFrame exitFrame(boolean normal, Thread t) {
    if (t.f$ == null) {
      return null;
    }

    AbstractFrame retval = (AbstractFrame) next;
    t.f$ = next;
    t.iFC$--;
    return retval;
  }
}
