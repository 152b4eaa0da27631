/*
 * Emitted advice raises ContextField.CerebroCallsCount and skips everything when the field
 * comparison jumps. Otherwise it asks XLLC.sl whether this advice's level and the runtime level
 * pass. If they do, it pushes maxMessageCount, the level and the LevelEmitter's arguments, then
 * calls CH.l. transform must run before code is written, because it sets maxMessageCount from the
 * context's CRI attachment and registers the minimum level with XLLC.icmll.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.a.i.CRI;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Base for logging advice: emits a CerebroCallsCount guard and a level check through XLLC.sl,
 * then a call to CH.l with the captured log data.
 * Each write method returns the instruction counter advanced by the instructions it emitted.
 */
public abstract class LogAdviceBase extends MethodProvider {
    private final int level;
    private final CallSiteRewriter emitter;
    /**
     * Reset on every transform call and read when the advice is emitted; -1 unless the CRI gives a
     * positive count.
     */
    private volatile int maxMessageCount;

    protected LogAdviceBase(int level) {
        this.level = level;
        this.emitter = createEmitter();
    }

    protected abstract CallSiteRewriter createEmitter();

    @Override
    public final MethodContext transform(MethodContext c) {
        // A subclass whose createEmitter returns null leaves every method untouched.
        if (emitter == null) {
            return null;
        }
        maxMessageCount = -1;
        int minLevel = 0;
        Object attachment;
        if ((attachment = c.getAttachment()) instanceof CRI) {
            CRI cri;
            if ((cri = (CRI) attachment).getMaxMessageCount() > 0) {
                maxMessageCount = cri.getMaxMessageCount();
            }
            // A minimum level is only taken when XLLC.iVLL accepts it; otherwise 0 is registered.
            if (XLLC.iVLL(cri.getMinLogLevel())) {
                minLevel = cri.getMinLogLevel();
            }
        }
        XLLC.icmll(minLevel);
        return c.setWrappedVisitor(new AdviceResult(c.setEmitter(emitter).setFrameStateKind(10)));
    }

    /**
     * Both guards jump to the same skip label placed after the CH.l call, so a failed check leaves
     * the stack as it was before this fragment.
     */
    protected final int writeAdviceBody(MethodVisitor mv, int nextSlot, LevelEmitter levelEmitter) {
        Label skip = new Label();
        int slot = BytecodeHelper.emitIncrementField(mv, nextSlot, ContextField.CerebroCallsCount);
        slot = BytecodeHelper.emitFieldCompareJump(mv, slot, skip, ContextField.CerebroCallsCount);
        slot = writeLevelGuard(mv, slot, levelEmitter, skip);
        mv.visitLabel(skip);
        return slot;
    }

    /**
     * Stack before the sl call: the constant level, then the runtime int pushed by emitIntValue;
     * sl consumes both and IFEQ consumes its boolean. The pre-increment counts the constant push,
     * and the increment after it counts the call.
     */
    private int writeLevelGuard(MethodVisitor mv, int nextSlot, LevelEmitter levelEmitter, Label skip) {
        ASMUtil.visitIntConst(mv, level);
        nextSlot = levelEmitter.emitIntValue(mv, ++nextSlot);
        nextSlot++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME, "sl", "(II)Z", false);
        mv.visitJumpInsn(Opcodes.IFEQ, skip);
        nextSlot = this.writeAdviceResult(mv, ++nextSlot, levelEmitter);
        return nextSlot;
    }

    /**
     * Emits the decrement that matches the increment in writeAdviceBody.
     */
    protected static int writeDecrementCallsCount(MethodVisitor mv, int nextSlot) {
        nextSlot = BytecodeHelper.emitDecrementField(mv, nextSlot, ContextField.CerebroCallsCount);
        return nextSlot;
    }

    /**
     * The argument order for CH.l is maxMessageCount, level, then whatever emitLevel pushes. The
     * ++ before writeCallHelper counts the INVOKESTATIC, since that method does not add to the
     * counter itself.
     */
    private int writeAdviceResult(MethodVisitor mv, int nextSlot, LevelEmitter levelEmitter) {
        nextSlot = levelEmitter.emitLevel(mv, this.writeLevelArgs(mv, nextSlot));
        nextSlot = LogAdviceBase.writeCallHelper(mv, ++nextSlot);
        return nextSlot;
    }

    private int writeLevelArgs(MethodVisitor mv, int nextSlot) {
        nextSlot++;
        ASMUtil.visitIntConst(mv, maxMessageCount);
        nextSlot++;
        ASMUtil.visitIntConst(mv, level);
        return nextSlot;
    }

    protected static int writeNull(MethodVisitor mv, int nextSlot) {
        nextSlot++;
        mv.visitInsn(Opcodes.ACONST_NULL);
        return nextSlot;
    }

    /**
     * With count 0 nothing is emitted and nextSlot is returned unchanged.
     */
    protected final int writeNulls(MethodVisitor mv, int count, int nextSlot) {
        for (int i = 0; i < count; ++i) {
            nextSlot = writeNull(mv, nextSlot);
        }
        return nextSlot;
    }

    /** Loads a local variable with aload. */
    protected static int writeLoadLocal(MethodVisitor mv, int paramIndex, int nextSlot) {
        nextSlot++;
        mv.visitVarInsn(Opcodes.ALOAD, paramIndex);
        return nextSlot;
    }

    /** Pushes the given int boxed as an Integer. */
    protected static int writeBoxedInt(MethodVisitor mv, int value, int nextSlot) {
        nextSlot++;
        ASMUtil.visitIntConst(mv, value);
        nextSlot++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
        return nextSlot;
    }

    /** Pushes System.currentTimeMillis() as Long. */
    protected static int writeCurrentTimeMillis(MethodVisitor mv, int nextSlot) {
        nextSlot++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
        nextSlot++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
        return nextSlot;
    }

    /**
     * Loads local variable 5, or pushes null when {@code include} is false.
     */
    protected final int writeThrownOrNull(MethodVisitor mv, int paramIndex, boolean include, int nextSlot) {
        if (include) {
            nextSlot++;
            mv.visitVarInsn(Opcodes.ALOAD, 5);
        } else {
            nextSlot = writeNull(mv, nextSlot);
        }
        return nextSlot;
    }

    /**
     * Relies on the caller having already counted this instruction.
     */
    private static int writeCallHelper(MethodVisitor mv, int nextSlot) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CH.class), "l", CH.L_METHOD_DESC, false);
        return nextSlot;
    }
}
