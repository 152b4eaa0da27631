package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Arrays;

/**
 * Passes a method on unchanged and prints its code to the agent log: a header line, then one line
 * per instruction with its opcode number and operands, e.g. "  182 java/io/PrintStream.println
 * (Ljava/lang/String;)V".
 */
public final class MethodRewriter extends MethodVisitor {

    private final StringBuilder text = new StringBuilder();

    public MethodRewriter(MethodVisitor mv, String owner, int access, String name, String desc, String[] exceptions) {
        super(Opcodes.ASM9, mv);
        text.append("Method ").append(owner).append('.').append(name).append(desc)
                .append(" access ").append(access);
        if (exceptions != null) {
            text.append(" throws ").append(Arrays.toString(exceptions));
        }
    }

    private void line(Object... parts) {
        text.append("\n ");
        for (Object part : parts) {
            text.append(' ').append(part);
        }
    }

    @Override
    public final void visitInsn(int opcode) {
        line(opcode);
        super.visitInsn(opcode);
    }

    @Override
    public final void visitIntInsn(int opcode, int operand) {
        line(opcode, operand);
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public final void visitVarInsn(int opcode, int var) {
        line(opcode, var);
        super.visitVarInsn(opcode, var);
    }

    @Override
    public final void visitTypeInsn(int opcode, String type) {
        line(opcode, type);
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
        line(opcode, owner + "." + name, desc);
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        line(opcode, owner + "." + name, desc);
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        line(186, name, desc, bsm);
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public final void visitJumpInsn(int opcode, Label label) {
        line(opcode, label);
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public final void visitLabel(Label label) {
        text.append("\n ").append(label).append(':');
        super.visitLabel(label);
    }

    @Override
    public final void visitLdcInsn(Object value) {
        line(18, value);
        super.visitLdcInsn(value);
    }

    @Override
    public final void visitIincInsn(int var, int increment) {
        line(132, var, increment);
        super.visitIincInsn(var, increment);
    }

    @Override
    public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        line(170, min, max, dflt, Arrays.toString(labels));
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        line(171, dflt, Arrays.toString(keys), Arrays.toString(labels));
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public final void visitMultiANewArrayInsn(String desc, int dims) {
        line(197, desc, dims);
        super.visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        line("try", start, end, handler, type);
        super.visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        LoggerUtil.info(text.toString());
    }
}
