package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.HandlerStubs;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.runtime.hooks.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.runtime.hooks.v2.DPM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * Injects a hook call at the entry of each exception handler. Handlers for a null catch type
 * (finally blocks) get a separate hook when finallyEnabled is true.
 */
public final class TryFinallyMethodVisitor extends MethodVisitor {

    private final IM stackTracker;
    private final boolean finallyEnabled;

    // maps handler labels to their exception type string ("FINALLY" for null type)
    private final HashMap handlerLabels = new HashMap();

    private boolean pendingHandler;
    private boolean pendingFinally;

    public TryFinallyMethodVisitor(MethodVisitor parent, boolean finallyEnabled, IM methodInfo)
    {
        super(Opcodes.ASM9, parent);
        this.finallyEnabled = finallyEnabled;
        this.stackTracker = methodInfo;
        this.pendingHandler = false;
        this.pendingFinally = false;
    }

    @Override
    public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // ASM requires try-catch blocks to be visited before their handler labels, so the map is
        // complete when visitLabel sees a handler.
        super.visitTryCatchBlock(start, end, handler, type);
        String key = (type == null) ? "FINALLY" : type;
        // Several try-catch entries can share one handler label. The last one visited decides
        // whether it counts as FINALLY.
        handlerLabels.put(handler, key);
    }

    @Override
    public final void visitLabel(Label label) {
        super.visitLabel(label);
        Object handlerType = handlerLabels.get(label);
        // Every label resets both flags. The hook is therefore armed only by the label directly
        // preceding the handler's first instruction.
        pendingHandler = handlerType != null;
        pendingFinally = (handlerType != null) && handlerType.equals("FINALLY");
    }

    @Override
    public final void visitPreInsn(int opcode, int operand) {
        if (pendingHandler) {
            // duplicate the caught exception and pass it to the handler hook
            super.visitInsn(Opcodes.DUP);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, CHM4RK3R.INTERNAL_NAME, "p", "()Ljava/lang/Object;", false);

            // With finallyEnabled false, for example in Scala classes, finally handlers take the
            // catch hooks below.
            if (pendingFinally && finallyEnabled) {
                if (TT.config.lM) {
                    if (TT.config.lH) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, DPM4RK3R.INTERNAL_NAME, "d", "()Ljava/lang/Object;", false);
                    }
                    String descriptor = TT.config.lH
                            ? "(Ljava/lang/Throwable;II)V"
                            : "(Ljava/lang/Throwable;I)V";
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HandlerStubs.INTERNAL_NAME, "CHhFL", descriptor, false);
                } else {
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HandlerStubs.INTERNAL_NAME, "CHhF", "(Ljava/lang/Throwable;Ljava/lang/Object;)V", false);
                }
            } else {
                if (TT.config.lM) {
                    if (TT.config.lH) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, DPM4RK3R.INTERNAL_NAME, "d", "()Ljava/lang/Object;", false);
                    }
                    String descriptor = TT.config.lH
                            ? "(Ljava/lang/Throwable;II)V"
                            : "(Ljava/lang/Throwable;I)V";
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HandlerStubs.INTERNAL_NAME, "CHhCL", descriptor, false);
                } else {
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HandlerStubs.INTERNAL_NAME, "CHhC", "(Ljava/lang/Throwable;Ljava/lang/Object;)V", false);
                }
            }

            // Cleared so that only the handler's first instruction is preceded by the hook.
            pendingHandler = false;
            pendingFinally = false;
            // Raises the method's max stack to cover the values pushed above the caught exception.
            stackTracker.ensureStackAddition(2);
        }
        super.visitPreInsn(opcode, operand);
    }
}
