/*
 * Base for a typed locals block linked through next; the tagged reset does nothing here.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.memory.FrameNode;

public abstract class Locals extends FrameNode {
  public abstract void reset();

  public void reset(AllocTag tag) {
    // Do nothing...
  }
}
