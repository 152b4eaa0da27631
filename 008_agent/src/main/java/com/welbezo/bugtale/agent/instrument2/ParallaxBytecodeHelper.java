/*
 * Emits three fixed bytecode snippets on the current thread's parallax fields, each returning a
 * number that callers add to their running instruction index. The weak flag picks, through
 * selectWeakField, which ContextField entries are used.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ParallaxBytecodeHelper
{
    // jumps to target when no parallax id is set
    public static int emitIdCheck(final MethodVisitor mv, final Label target, final boolean weak)
    {
        BytecodeHelper.emitCurrentThread(mv);
        BytecodeHelper.emitThreadGetField(mv, BytecodeHelper.selectWeakField(ContextField.ParallaxId, weak));
        mv.visitInsn(Opcodes.LCONST_0);
        mv.visitInsn(Opcodes.LCMP);
        // Jumps when the id is zero or negative.
        mv.visitJumpInsn(Opcodes.IFLE, target);
        return 5;
    }

    // leaves the elapsed time on the stack and jumps to target when it is below the threshold
    public static int emitTimeCheck(final MethodVisitor mv, final Label target, final boolean weak)
    {
        BytecodeHelper.emitCurrentTimeMillis(mv);
        BytecodeHelper.emitCurrentThread(mv);
        BytecodeHelper.emitThreadGetField(mv, BytecodeHelper.selectWeakField(ContextField.ParallaxStartTime, weak));
        mv.visitInsn(Opcodes.LSUB);
        mv.visitInsn(Opcodes.DUP2);
        BytecodeHelper.emitCurrentThread(mv);
        BytecodeHelper.emitThreadGetField(mv, BytecodeHelper.selectWeakField(ContextField.ParallaxThreshold, weak));
        mv.visitInsn(Opcodes.LCMP);
        // Example: start 1000, now 1250 and threshold 200 give 250, which is not below 200, so
        // execution falls through with 250 still on the stack. The DUP2 copy also stays there when
        // the jump is taken.
        mv.visitJumpInsn(Opcodes.IFLT, target);
        return 9;
    }

    // clears the parallax id
    public static int emitIdReset(final MethodVisitor mv, final boolean weak)
    {
        BytecodeHelper.emitCurrentThread(mv);
        mv.visitInsn(Opcodes.LCONST_0);
        // A zero id makes the next emitIdCheck jump.
        BytecodeHelper.emitThreadPutField(mv, BytecodeHelper.selectWeakField(ContextField.ParallaxId, weak));
        return 3;
    }

}
