/*
 * Holds four double values as one Locals node, which Frame.aD pushes onto a frame's locals list;
 * reset uses the double-locals allocation tag.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

public class DL extends Locals {
  public static final SlotDescriptor TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/DL", "D", "aD", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/DL;", "d", 24, 4);

  public double d0;
  public double d1;
  public double d2;
  public double d3;

  @Override
  public void reset() {
    reset(AllocTag.DOUBLE_LOCALS);
  }
}
