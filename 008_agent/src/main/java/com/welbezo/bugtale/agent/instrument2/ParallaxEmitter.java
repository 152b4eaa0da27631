package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.h.PRLXH;
import com.welbezo.bugtale.agent.codec.p.PANCC;
import com.welbezo.bugtale.agent.codec.p.ParallaxThresholds;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Emits bytecode that times calls on the current thread against a threshold for each id. Thread
 * fields hold depth, id, threshold and start time; the weak flag selects the weak set. Each method
 * takes and returns a running instruction count.
 */
public final class ParallaxEmitter
{
    private static final String thresholdsOwner = Type.getInternalName(ParallaxThresholds.class);

    public static int emitParallaxGuard(final MethodVisitor mv, int inst,
            final boolean weak, final int id, final String owner,
            final String name, final String descriptor)
    {
        // Ids outside 0 to 999 are not registered, emit nothing and return inst unchanged.
        if (id > 999 || id < 0)
        {
            return inst;
        }
        PANCC.a(owner, name, descriptor, id);
        final Label done = new Label();
        // only the outermost call starts a measurement
        inst += BytecodeHelper.emitCurrentThread(mv);
        inst += BytecodeHelper.emitThreadGetField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxDepthCounter, weak));
        inst += 1;
        // A nonzero depth means an enclosing call is already being measured, so only the increment
        // is emitted.
        mv.visitJumpInsn(Opcodes.IFNE, done);

        inst += BytecodeHelper.emitCurrentThread(mv);
        final Label noId = new Label();
        // The thread and id stay on the stack for the put below. An id of zero or less jumps to
        // noId with both still there.
        inst = emitThresholdLoad(mv, inst, thresholdsOwner, "pIC" + id, noId);

        inst += BytecodeHelper.emitCurrentThread(mv);
        final Label noThreshold = new Label();
        // The threshold is loaded the same way. On success the stack holds thread, id, thread,
        // threshold.
        inst = emitThresholdLoad(mv, inst, thresholdsOwner, "pTC" + id, noThreshold);

        // The first put consumes the inner thread and threshold; the second consumes the outer
        // thread and id.
        inst += BytecodeHelper.emitThreadPutField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxThreshold, weak));
        inst += BytecodeHelper.emitThreadPutField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxId, weak));
        inst += BytecodeHelper.emitCurrentThread(mv);
        inst += BytecodeHelper.emitCurrentTimeMillis(mv);
        inst += BytecodeHelper.emitThreadPutField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxStartTime, weak));
        inst += 1;
        mv.visitJumpInsn(Opcodes.GOTO, done);
        // The stack here is thread, id, thread, threshold. After these pops, execution falls into
        // noId with thread and id left.
        mv.visitLabel(noThreshold);
        // drop the unused threshold and its thread
        inst += 1;
        mv.visitInsn(Opcodes.POP2);
        inst += 1;
        mv.visitInsn(Opcodes.POP);
        mv.visitLabel(noId);
        // drop the unused id and its thread
        inst += 1;
        mv.visitInsn(Opcodes.POP2);
        inst += 1;
        mv.visitInsn(Opcodes.POP);
        mv.visitLabel(done);
        // Every path reaching done increments the depth, which pairs with the decrement in
        // emitParallaxCheck.
        return emitCounterIncrement(mv, inst, true, weak);
    }

    public static int emitParallaxCheck(final MethodVisitor mv, int inst, final boolean weak)
    {
        // The decrement comes first, so the outermost call sees zero; for example, depth 1 on
        // entry becomes 0 and the measurement ends.
        inst = emitCounterIncrement(mv, inst, false, weak);
        final Label done = new Label();
        final Label resetId = new Label();
        // only the outermost call ends a measurement
        inst += BytecodeHelper.emitCurrentThread(mv);
        inst += BytecodeHelper.emitThreadGetField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxDepthCounter, weak));
        inst += 1;
        mv.visitJumpInsn(Opcodes.IFNE, done);

        // An unset id skips the report but still goes through the id reset.
        inst += ParallaxBytecodeHelper.emitIdCheck(mv, resetId, weak);

        final Label belowThreshold = new Label();
        inst += ParallaxBytecodeHelper.emitTimeCheck(mv, belowThreshold, weak);
        // the elapsed time is still on the stack and is reported with threshold and id
        inst += BytecodeHelper.emitCurrentThread(mv);
        inst += BytecodeHelper.emitThreadGetField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxThreshold, weak));
        inst += BytecodeHelper.emitCurrentThread(mv);
        inst += BytecodeHelper.emitThreadGetField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxId, weak));
        inst += 1;
        // hr takes the elapsed time, threshold and id as three longs; its String result is popped
        // below.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type
                .getInternalName(PRLXH.class), "hr",
                "(JJJ)Ljava/lang/String;", false);

        inst += 1;
        mv.visitInsn(Opcodes.POP);
        inst += 1;
        mv.visitJumpInsn(Opcodes.GOTO, resetId);
        mv.visitLabel(belowThreshold);
        // drop the elapsed time
        inst += 1;
        mv.visitInsn(Opcodes.POP2);
        // Reached after a report, after a below-threshold time, or with no id set. The stack is
        // empty on all three paths.
        mv.visitLabel(resetId);
        inst += ParallaxBytecodeHelper.emitIdReset(mv, weak);
        if (!weak)
        {
            // Only the non-weak check adjusts a weak measurement that is still running.
            inst += emitWeakGuard(mv, done);
        }
        mv.visitLabel(done);
        return inst;
    }

    private static int emitCounterIncrement(final MethodVisitor mv, final int inst,
            final boolean increment, final boolean weak)
    {
        // Net effect: the depth changes by one, for example 2 becomes 3 when incrementing or 1
        // when decrementing.
        int slots = inst;

        slots += BytecodeHelper.emitCurrentThread(mv);
        slots += 1;
        mv.visitInsn(Opcodes.DUP);
        slots += BytecodeHelper.emitThreadGetField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxDepthCounter, weak));
        slots += 1;
        ASMUtil.visitIntConst(mv, 1);
        slots += 1;
        if (increment)
        {
            mv.visitInsn(Opcodes.IADD);
        }
        else
        {
            mv.visitInsn(Opcodes.ISUB);
        }
        slots += BytecodeHelper.emitThreadPutField(mv, BytecodeHelper
                .selectWeakField(ContextField.ParallaxDepthCounter, weak));
        return slots;
    }

    // loads a long field and jumps to mismatchBranch, value left on the stack, when it is not positive
    private static int emitThresholdLoad(final MethodVisitor mv, final int inst,
            final String owner,
            final String thresholdsField,
            final Label mismatchBranch)
    {
        int slots = inst;

        slots += 1;
        mv.visitFieldInsn(Opcodes.GETSTATIC, owner, thresholdsField, "J");
        slots += 1;
        // The copy is used up by the comparison, so the loaded value remains on both paths.
        mv.visitInsn(Opcodes.DUP2);
        slots += 1;
        mv.visitInsn(Opcodes.LCONST_0);
        slots += 1;
        mv.visitInsn(Opcodes.LCMP);
        slots += 1;
        // Zero and negative values take the branch.
        mv.visitJumpInsn(Opcodes.IFLE, mismatchBranch);
        return slots;
    }

    // while a weak measurement runs, its start time moves forward by the time just measured
    private static int emitWeakGuard(final MethodVisitor mv, final Label done)
    {
        // With a weak depth of 0, no weak measurement is running and nothing changes.
        BytecodeHelper.emitCurrentThread(mv);
        BytecodeHelper.emitThreadGetField(mv,
                ContextField.WeakParallaxDepthCounter);
        mv.visitJumpInsn(Opcodes.IFEQ, done);
        BytecodeHelper.emitCurrentThread(mv);
        mv.visitInsn(Opcodes.DUP);
        BytecodeHelper.emitThreadGetField(mv,
                ContextField.WeakParallaxStartTime);
        BytecodeHelper.emitCurrentTimeMillis(mv);
        // The new weak start is weak start plus now minus start; for example, 500 + 1300 - 1000
        // gives 800.
        mv.visitInsn(Opcodes.LADD);
        BytecodeHelper.emitCurrentThread(mv);
        BytecodeHelper.emitThreadGetField(mv,
                ContextField.ParallaxStartTime);
        mv.visitInsn(Opcodes.LSUB);
        BytecodeHelper.emitThreadPutField(mv,
                ContextField.WeakParallaxStartTime);
        // Fixed count; it has to match the instructions emitted above.
        return 12;
    }

}
