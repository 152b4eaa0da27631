/*
 * A Locals holder with four object slots; reset passes AllocTag.OBJECT_LOCALS to the parent reset
 * and then sets all four slots back to null.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

public class OL extends Locals {
    public static final SlotDescriptor TYPE = new SlotDescriptor(
            "com/welbezo/bugtale/agent/runtime/hooks/v2/OL", "Ljava/lang/Object;", "aO",
            "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/OL;",
            "o",
            25, 4);

    public Object o0;
    public Object o1;
    public Object o2;
    public Object o3;

    @Override
    public void reset() {
        super.reset(AllocTag.OBJECT_LOCALS);
        o0 = null;
        o1 = null;
        o2 = null;
        o3 = null;
    }
}
