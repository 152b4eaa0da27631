package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * Wraps an injected hook in "if (guard local != 0)". Both methods take the running instruction
 * index and return it advanced by the instructions they emit; with no guard local (-1) they emit
 * nothing.
 */
public final class AodiGuardEmitter {

    private AodiGuardEmitter() {
    }

    public static int emitGuardJump(MethodVisitor mv, int insnIndex, int guardLocal, Label skip) {
        if (guardLocal == -1) {
            return insnIndex;
        }
        mv.visitVarInsn(Opcodes.ILOAD, guardLocal);
        mv.visitJumpInsn(Opcodes.IFEQ, skip);
        return insnIndex + 2;
    }

    public static int emitGuardLabel(MethodVisitor mv, int insnIndex, int guardLocal, Label skip, IC frameInfo) {
        if (guardLocal == -1) {
            return insnIndex;
        }
        mv.visitLabel(skip);
        return insnIndex;
    }
}
