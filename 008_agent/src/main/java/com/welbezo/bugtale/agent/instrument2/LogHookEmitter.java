package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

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
}
