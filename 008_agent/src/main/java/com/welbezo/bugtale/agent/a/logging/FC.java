package com.welbezo.bugtale.agent.a.logging;

import com.welbezo.bugtale.agent.runtime.hooks.v2.Frame;
import com.welbezo.bugtale.agent.runtime.hooks.v2.LeafFrame;

/**
 * Makes the frame objects. When TT loads this class it rewrites both bodies
 * (InstanceMethodRewriteVisitor) to return the F2 and LF2 classes that LocalsFrameGen generates,
 * which add the locals fields.
 */
public class FC {
  public static Frame instance() {
    return new Frame();
  }

  public static LeafFrame leafInstance() {
    return new LeafFrame();
  }
}
