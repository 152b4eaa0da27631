/*
 * Static helpers that append common bytecode sequences to an ASM MethodVisitor: updates and tests
 * of per-thread fields declared on java.lang.Thread, debug println output, and pushes of timers
 * and constants. The pos-taking emitters return pos plus the number of instructions they emitted,
 * and the single-instruction ones return 1, so callers can keep a running instruction index across
 * calls.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class BytecodeHelper 
{
    /**
     * Emits Thread.currentThread().field -= 1 with a net stack effect of zero: [t] DUP [t,t]
     * GETFIELD [t,v] ICONST_1 ISUB [t,v-1] PUTFIELD []. Six instructions are counted, so pos 10
     * returns 16. The field must have descriptor I, and java.lang.Thread must declare it at run
     * time or linking the generated code fails with NoSuchFieldError.
     */
    public static int emitDecrementField(MethodVisitor mv, int pos, ContextField field) 
    {
        int start = pos;
        int p = pos;
        p += emitCurrentThread(mv);
        mv.visitInsn(Opcodes.DUP);
        p++;
        p += emitThreadGetField(mv, field);
        mv.visitInsn(Opcodes.ICONST_1);
        p++;
        mv.visitInsn(Opcodes.ISUB);
        p++;
        p += emitThreadPutField(mv, field);
        return p;
    }

    /**
     * Same six-instruction sequence as emitDecrementField but with IADD, so it also needs an int
     * field.
     */
    public static int emitIncrementField(MethodVisitor mv, int pos, ContextField field) 
    {
        int start = pos;
        int p = pos;
        p += emitCurrentThread(mv);
        mv.visitInsn(Opcodes.DUP);
        p++;
        p += emitThreadGetField(mv, field);
        mv.visitInsn(Opcodes.ICONST_1);
        p++;
        mv.visitInsn(Opcodes.IADD);
        p++;
        p += emitThreadPutField(mv, field);
        return p;
    }

    public static int emitFieldCompareJump(MethodVisitor mv, int pos, Label label, ContextField field) 
    {
        return emitFieldCompareJumpOp(mv, pos, label, field, Opcodes.ICONST_1);
    }

    /**
     * Pushes the thread field and the constant that shouldBeOpcode pushes, then IF_ICMPNE branches
     * to label when they differ and leaves nothing on the stack. With ICONST_1 the code falls
     * through only when the field is 1.
     */
    public static int emitFieldCompareJumpOp(MethodVisitor mv, int pos, Label label, ContextField field, int shouldBeOpcode) 
    {
        int start = pos;
        int p = pos;
        p += emitCurrentThread(mv);
        p += emitThreadGetField(mv, field);
        p++;
        mv.visitInsn(shouldBeOpcode);
        p++;
        mv.visitJumpInsn(Opcodes.IF_ICMPNE, label);
        return p;
    }

    public static int emitPrintLine(MethodVisitor mv, int pos, String message) 
    {
        int start = pos;
        int p = pos;
        mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        p++;
        mv.visitLdcInsn(message);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
        p++;
        return p;
    }

    /**
     * Prints message followed by the value on top of the stack and leaves that value in place. DUP
     * keeps a copy, the first SWAP moves the copy above the new StringBuilder for append, and the
     * second SWAP puts the string above System.out for println. The value must match appendDesc,
     * either an Object or an int, and 11 instructions are counted.
     */
    private static int emitPrintConcat(MethodVisitor mv, int pos, String message, String appendDesc) 
    {
        int start = pos;
        int p = pos;
        mv.visitInsn(Opcodes.DUP);
        p++;
        mv.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuilder");
        p++;
        mv.visitInsn(Opcodes.DUP);
        p++;
        mv.visitLdcInsn(message);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);
        p++;
        mv.visitInsn(Opcodes.SWAP);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", appendDesc, false);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);
        p++;
        mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        p++;
        mv.visitInsn(Opcodes.SWAP);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
        p++;
        return p;
    }

    public static int emitPrintObject(MethodVisitor mv, int pos, String message) 
    {
        return emitPrintConcat(mv, pos, message, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
    }

    public static int emitPrintInt(MethodVisitor mv, int pos, String message)
    {
        return emitPrintConcat(mv, pos, message, "(I)Ljava/lang/StringBuilder;");
    }

    /**
     * Long variant of emitPrintConcat. A long takes two stack slots, so SWAP cannot be used;
     * DUP_X2 copies the builder below the duplicated long and POP drops the upper copy, giving
     * [long, builder, long] for append(J). The original long stays on the stack and 12
     * instructions are counted.
     */
    public static int emitPrintLong(MethodVisitor mv, int pos, String message)
    {
        int start = pos;
        int p = pos;
        mv.visitInsn(Opcodes.DUP2);
        p++;
        mv.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuilder");
        p++;
        mv.visitInsn(Opcodes.DUP);
        p++;
        mv.visitLdcInsn(message);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);
        p++;
        mv.visitInsn(Opcodes.DUP_X2);
        p++;
        mv.visitInsn(Opcodes.POP);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(J)Ljava/lang/StringBuilder;", false);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);
        p++;
        mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        p++;
        mv.visitInsn(Opcodes.SWAP);
        p++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
        p++;
        return p;
    }

    public static int emitCurrentThread(MethodVisitor mv) 
    {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(Thread.class), "currentThread", "()Ljava/lang/Thread;", false);
        return 1;
    }

    public static int emitThreadGetField(MethodVisitor mv, ContextField field) 
    {
        mv.visitFieldInsn(Opcodes.GETFIELD, Type.getInternalName(Thread.class), field.getFieldName(), field.getDescriptor());
        return 1;
    }

    public static int emitThreadPutField(MethodVisitor mv, ContextField field) 
    {
        mv.visitFieldInsn(Opcodes.PUTFIELD, Type.getInternalName(Thread.class), field.getFieldName(), field.getDescriptor());
        return 1;
    }

    public static int emitNanoTime(MethodVisitor mv) 
    {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "nanoTime", "()J", false);
        return 1;
    }

    public static int emitLongConstant(MethodVisitor mv, long value) 
    {
        // Zero uses the one-byte LCONST_0; every other value, 1 included, goes through LDC.
        if (value == 0L) 
        {
            mv.visitInsn(Opcodes.LCONST_0);
        } else 
        {
            mv.visitLdcInsn(value);
        }
        return 1;
    }

    public static int emitCurrentTimeMillis(MethodVisitor mv) 
    {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "currentTimeMillis", "()J", false);
        return 1;
    }

    /**
     * Maps each of the four Parallax fields to its Weak counterpart when weak is true; every other
     * field, including the Weak ones themselves, comes back unchanged.
     */
    public static ContextField selectWeakField(ContextField strong, boolean weak) 
    {
        if (!weak) return strong;

        switch (strong) {
            case ParallaxDepthCounter:
                return ContextField.WeakParallaxDepthCounter;
            case ParallaxThreshold:
                return ContextField.WeakParallaxThreshold;
            case ParallaxStartTime:
                return ContextField.WeakParallaxStartTime;
            case ParallaxId:
                return ContextField.WeakParallaxId;
            default:
                return strong;
        }
    }
}
