package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Emits a {@code return new X();} sequence at the start of the method body
 * and drops the original zero-operand instructions, line numbers and
 * local variable entries.
 */
public final class NewInstanceBodyVisitor extends MethodVisitor {

    private final String className;
    private final IM methodInfo;

    public NewInstanceBodyVisitor(MethodVisitor parent, String className, IM methodInfo)
    {
        super(Opcodes.ASM6, parent);
        this.className = className;
        this.methodInfo = methodInfo;
    }

    /**
     * Instructions handled by the other visit methods are not suppressed and still reach the
     * parent.
     */
    @Override public final void visitInsn(int opcode) {}
    @Override public final void visitLocalVariable(String name, String desc, String sig, Label start, Label end, int index) {}
    @Override public final void visitLineNumber(int line, Label start) {}
    /**
     * Two stack slots hold the new reference and its DUP, whatever the original method declared.
     */
    @Override public final void visitMaxs(int maxStack, int maxLocals) { super.visitMaxs(2, 1); }
    @Override
    public final void visitCode() { emitNewInstanceBody(); }

    /** Emits {@code new X; dup; invokespecial <init>; areturn}. */
    private void emitNewInstanceBody() {
        super.visitTypeInsn(Opcodes.NEW, className);
        super.visitInsn(Opcodes.DUP);
        super.visitMethodInsn(Opcodes.INVOKESPECIAL, className, "<init>", "()V", false);
        super.visitInsn(Opcodes.ARETURN);
    }
}
