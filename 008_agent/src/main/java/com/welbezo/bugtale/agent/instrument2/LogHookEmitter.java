package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * The emitter of the log-recording hooks: the advice body on entry, the calls count lowered again
 * on every exit.
 */
class LogHookEmitter implements CallSiteRewriter {

    private final LogAdviceBase hook;

    LogHookEmitter(LogAdviceBase hook) {
        this.hook = hook;
    }

    /**
     * The level code for the method being instrumented; by default the hook's own.
     */
    LevelEmitter levelEmitter(String methodName) {
        return (LevelEmitter) hook;
    }

    @Override
    public final int emitEnter(int count, MethodVisitor mv, String methodName, String methodDesc) {
        return hook.writeAdviceBody(mv, count, levelEmitter(methodName));
    }

    @Override
    public final int emitExit(int count, MethodVisitor mv, boolean isExceptional) {
        return LogAdviceBase.writeDecrementCallsCount(mv, count);
    }

    /**
     * Pushes the int value of the level object in the given local, through its "()I" method.
     */
    static int emitLevelInt(MethodVisitor mv, int count, int local, String owner, String method) {
        count = LogAdviceBase.writeLoadLocal(mv, local, count);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, method, "()I", false);
        return count + 1;
    }
}
