/*
 * Forwards every event unchanged and adds the method's name+desc key to the shared tryCatchMethods
 * set when the method declares at least one try/catch block.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class TryCatchMethodVisitor2 extends MethodVisitor {
    private final String methodKey;
    private final HashSet tryCatchMethods;
    private final IM method;
    private boolean hasTryCatch;


    public TryCatchMethodVisitor2(MethodVisitor methodVisitor, HashSet tryCatchMethods, String methodKey, IM mfi) {
        super(Opcodes.ASM9, methodVisitor);
        this.tryCatchMethods = tryCatchMethods;
        this.methodKey = methodKey;
        this.method = mfi;

        this.hasTryCatch = false;
    }

    @Override
    public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        super.visitTryCatchBlock(start, end, handler, type);
        this.hasTryCatch = true;
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        // Checked in visitMaxs, which ASM calls after all instructions and try/catch blocks of the
        // method, so the flag is final here; methods without code never reach this point.
        if (this.hasTryCatch) {
            this.tryCatchMethods.add(this.methodKey);
        }

        super.visitMaxs(maxStack, maxLocals);
    }
}
