/*
 * Forwards method events to its parent. On visitMaxs it writes a value into the shared map under
 * its name-plus-descriptor key, replacing the -1 placeholder that MaxStackCollector seeded, and
 * does not pass visitMaxs on.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class MaxStackRecorder extends MethodVisitor
{
    private final String methodKey;
    private final Map maxStacks;

    public MaxStackRecorder(MethodVisitor parent, String methodKey, Map maxStacks) 
    {
        super(Opcodes.ASM9, parent);
        this.methodKey = methodKey;
        this.maxStacks = maxStacks;
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) 
    {
        this.maxStacks.put(this.methodKey, maxLocals);
    }
}
