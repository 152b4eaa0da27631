/*
 * Holds four float values as one Locals node, which Frame.aF pushes onto a frame's locals list;
 * reset uses the float-locals allocation tag.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

public class FL extends Locals {
  public static final SlotDescriptor TYPE = new SlotDescriptor("com/welbezo/bugtale/agent/runtime/hooks/v2/FL", "F", "aF", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/FL;", "f", 23, 4);

  public float f0;
  public float f1;
  public float f2;
  public float f3;

  @Override
  public void reset() {
    reset(AllocTag.FLOAT_LOCALS);
  }
}
