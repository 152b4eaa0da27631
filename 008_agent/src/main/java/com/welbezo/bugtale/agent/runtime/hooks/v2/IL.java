/*
 * Holds four int values as one Locals node, which Frame.aI pushes onto a frame's locals list;
 * reset uses the int-locals allocation tag.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

public class IL extends Locals {
  public static final SlotDescriptor TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/IL", "I", "aI", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/IL;", "i", 21, 4);

  public int i0;
  public int i1;
  public int i2;
  public int i3;

  @Override
  public void reset() {
    reset(AllocTag.INT_LOCALS);
  }
}
