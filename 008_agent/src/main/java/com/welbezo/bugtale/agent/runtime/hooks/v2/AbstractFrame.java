/*
 * Base of each thread's frame chain. The top frame sits in the thread's f$ field, and each frame
 * links to the one below through next. The unwind helpers call exitFrame again and again; each
 * call pops one frame and returns the one beneath it. They then discard any waiting leaf frame.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.memory.FrameNode;

public abstract class AbstractFrame extends FrameNode {
  /**
   * Position in the chain, counting 1 at the bottom.
   */
  protected long depth;
  /**
   * Thread-specific frame identifier.
   */
  protected long serial;

  protected AbstractFrame() {
  }

  public void exit() {
    exitFrame(true, Thread.currentThread());
  }

  /**
   * Stops at this frame or at the end of the chain, so this frame stays on top.
   */
  public void unwindTo() {
    Thread t = Thread.currentThread();
    AbstractFrame currentFrame = (AbstractFrame) t.f$;

    while (currentFrame != this && currentFrame != null) {
      currentFrame = currentFrame.exitFrame(false, t);
    }

    LeafFrame.popLeafFrame(t);
  }

  /**
   * Serials grow with each push, so this pops every frame created after the one holding the given
   * serial.
   */
  public static void unwindToSerial(long serial) {
    Thread t = Thread.currentThread();
    AbstractFrame currentFrame = (AbstractFrame) t.f$;

    while (currentFrame != null && serial < currentFrame.serial) {
      currentFrame = currentFrame.exitFrame(false, t);
    }

    LeafFrame.popLeafFrame(t);
  }

  public static void popAllFrames() {
    popAllFramesOf(Thread.currentThread());
  }
  
  /**
   * After the walk, f$ and fLen$ are forced to zero, with a warning if the count disagreed.
   */
  public static void popAllFramesOf(Thread t) {
    AbstractFrame currentFrame = (AbstractFrame) t.f$;

    while (currentFrame != null) {
      currentFrame = currentFrame.exitFrame(false, t);
    }

    t.f$ = null;

    if (t.fLen$ != 0) {
      LoggerUtil.warn("F.pA: Expected fLen$ to be 0, but was " + t.fLen$);
      t.fLen$ = 0;
    }

    LeafFrame.popLeafFrame(t);
  }
  
  protected abstract AbstractFrame exitFrame(boolean normal, Thread t);
}
