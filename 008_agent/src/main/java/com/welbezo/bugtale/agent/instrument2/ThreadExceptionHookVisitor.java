/*
 * Rewrites each plain return in a constructor so that, just before leaving, it stores a class hash
 * in exh$ on both the current thread and the object being built. It can also set iE$ and call EHcH
 * with that object. Only RETURN is rewritten, so a constructor that ends by throwing runs none of
 * this.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.HandlerStubs;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ThreadExceptionHookVisitor extends MethodVisitor {

    private final Long hashValue;
    private final boolean nullCheckEnabled;
    private final IM stackTracker;
    private final boolean flagTrackingEnabled;

    public ThreadExceptionHookVisitor(MethodVisitor parent, Long hashValue,
                                      boolean nullCheckEnabled, IM stackTracker,
                                      boolean flagTrackingEnabled)
    {
        super(Opcodes.ASM9, parent);
        this.hashValue = hashValue;
        this.nullCheckEnabled = nullCheckEnabled;
        this.stackTracker = stackTracker;
        this.flagTrackingEnabled = flagTrackingEnabled;
    }

    /**
     * For RETURN instructions, injects:
     * <pre>
     * Thread.currentThread().exh$ = hash;
     * this.exh$ = hash;
     * [this.iE$ = true;]
     * [EHcH(this);]
     * return;
     * </pre>
     */
    @Override
    public final void visitInsn(int opcode) {
        // Constructors return void, so RETURN is the only return opcode to watch; everything else
        // passes through.
        if (opcode != Opcodes.RETURN) {
            super.visitInsn(opcode);
            return;
        }

        super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(Thread.class), "currentThread", "()Ljava/lang/Thread;",
                false);
        // hashValue is a Long, so this pushes a two-slot long for the J field.
        super.visitLdcInsn(hashValue);
        super.visitFieldInsn(Opcodes.PUTFIELD, Type.getInternalName(Thread.class), "exh$", "J");

        // Slot 0 is this; the field is written through the Throwable owner name.
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitLdcInsn(hashValue);
        super.visitFieldInsn(Opcodes.PUTFIELD,
                Type.getInternalName(Throwable.class), "exh$",
                "J");

        // set internal exception flag
        if (flagTrackingEnabled) {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            // Goes through this visitor, not super; ICONST_1 is not RETURN, so it is forwarded
            // unchanged.
            visitInsn(Opcodes.ICONST_1);
            super.visitFieldInsn(Opcodes.PUTFIELD,
                    Type.getInternalName(Throwable.class), "iE$",
                    "Z");
        }

        // pass the constructed throwable to EHcH
        if (nullCheckEnabled) {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HandlerStubs.INTERNAL_NAME, "EHcH", "(Ljava/lang/Throwable;)V", false);
        }

        // The original RETURN goes last so the stores run on every normal exit.
        super.visitInsn(opcode);
        stackTracker.ensureStackAddition(2);
    }
}
