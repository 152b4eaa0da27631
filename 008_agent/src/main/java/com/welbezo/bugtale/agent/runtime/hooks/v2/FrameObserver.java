package com.welbezo.bugtale.agent.runtime.hooks.v2;

/**
 * Told about one frame's life: attached when added to it, then its enter, its normal leave or its
 * unwind by an exception.
 */
public interface FrameObserver {

  void attach(Frame frame);

  void onEnter();

  void onLeave();

  void onUnwind();
}
