package com.welbezo.bugtale.agent.memory;

/**
 * A node of the per-thread lists the runtime keeps: frames, their locals and observers.
 */
public abstract class FrameNode {
  public FrameNode next;
}
