/*
 * Holds four long values as one Locals node, which Frame.aL pushes onto a frame's locals list;
 * reset uses the long-locals allocation tag.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

public class LL extends Locals {
  public static final SlotDescriptor TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/LL", "J", "aL", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/LL;", "l", 22, 4);

  public long l0;
  public long l1;
  public long l2;
  public long l3;

  @Override
  public void reset() {
    reset(AllocTag.LONG_LOCALS);
  }
}
