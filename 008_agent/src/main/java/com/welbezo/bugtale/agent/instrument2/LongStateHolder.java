/*
 * Abstract FrameNode subtype carrying a public array of long values.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.memory.FrameNode;

public abstract class LongStateHolder extends FrameNode {
  public long[] longValues;
}
