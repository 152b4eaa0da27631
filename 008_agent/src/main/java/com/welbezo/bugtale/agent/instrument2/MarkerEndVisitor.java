/*
 * Adds a static call to PRLXH.sh right after every fs marker call in the method it wraps.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.PRLXH;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class MarkerEndVisitor extends MarkerCallVisitor
{
    public MarkerEndVisitor(final MethodVisitor mv)
    {
        super(mv);
    }

    @Override
    public final void onMarker()
    {
        // Emitted on mv directly, so this call bypasses the marker check in visitMethodInsn.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(PRLXH.class), "sh",
                "()V", false);
    }

}
