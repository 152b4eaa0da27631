package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.hooks.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

/**
 * Adds methodKey to the shared invokingMethods set when the body contains an INVOKESTATIC (184)
 * whose owner is CHM4RK3R. Every instruction is still forwarded unchanged.
 */
public final class StaticCallScanner extends MethodVisitor {
    private final HashSet invokingMethods;
    private final String methodKey;
    private final IM method;


    private boolean hasStaticCall;

    public StaticCallScanner(MethodVisitor methodVisitor, HashSet invokingMethods, String methodKey, IM mfi) {
        super(Opcodes.ASM9, methodVisitor);
        this.invokingMethods = invokingMethods;
        this.methodKey = methodKey;
        this.method = mfi;

        this.hasStaticCall = false;
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (!this.hasStaticCall && opcode == Opcodes.INVOKESTATIC && isFrameOwner(owner)) {
            this.hasStaticCall = true;
        }

        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    private static boolean isFrameOwner(String owner) {
        if (0 == owner.compareTo(CHM4RK3R.INTERNAL_NAME)) return true;

        return false;
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();

        // The key is added only at visitEnd, so the set is complete only after the whole class has
        // been read.
        if (this.hasStaticCall) {
            this.invokingMethods.add(this.methodKey);
        }

    }
}
