/*
 * Passes every method call on to the next visitor and fires onMarker just after each call to fs on
 * NWDC.TYPE; calls to ts trigger nothing.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.addon.newrelic.NWDC;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class MarkerCallVisitor extends MethodVisitor
{
    public MarkerCallVisitor(final MethodVisitor mv)
    {
        super(Opcodes.ASM9, mv);
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner,
            final String name,
            final String methodDescriptor,
            final boolean isInterface)
    {
        // Forwarding first means any code a subclass emits lands right after the fs call. Only
        // owner and name are compared, not the descriptor.
        super.visitMethodInsn(opcode, owner, name, methodDescriptor, isInterface);
        if (owner.equals(NWDC.TYPE))
        {
            if (name.equals("ts"))
            {
                // start marker: nothing to add
            }
            else if (name.equals("fs"))
            {
                onMarker();
            }
        }
    }

    public abstract void onMarker();
}
