package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * CallSiteRewriter for log4j2 message-related instructions in Log4jCoreAdvice.
 */
public final class Log4jMessageHandler implements CallSiteRewriter, LogLevelWriter {
    /**
     * Slot numbers follow the instance method logMessage(String, Level, Marker, Message,
     * Throwable): 2 is the Level, 4 the Message and 5 the Throwable.
     */
    private Log4jCoreAdvice owner;

    protected Log4jMessageHandler(Log4jCoreAdvice owner) {
        this.owner = owner;
    }

    @Override
    public final int emitEnter(int slot, MethodVisitor mv, String owner, String name) {
        return this.owner.writeLogCapture(mv, slot, this);
    }

    @Override
    public final int emitExit(int slot, MethodVisitor mv, boolean inDispatch) {
        return Log4jCoreAdvice.writeExit(mv, slot);
    }

    @Override
    public final int writeWarnLevelCheck(MethodVisitor mv, int slot, Label jumpTarget) {
        return Log4jCoreAdvice.writeLevelCheck(mv, slot, jumpTarget, 2);
    }

    @Override
    public final int writeGetThrown(MethodVisitor mv, int slot) {
        return Log4jCoreAdvice.writeLoadArg(mv, slot, 5);
    }

    @Override
    public final int writeGetLevelValue(MethodVisitor mv, int slot) {
        return Log4jCoreAdvice.writeLevelValue(mv, slot, 2);
    }

    @Override
    public final int writeGetMessage(MethodVisitor mv, int slot) {
        return Log4jCoreAdvice.writeFormatCheck(mv, slot, 4);
    }

    @Override
    public final int writeMessageInject(MethodVisitor mv, int slot) {
        return owner.writeMessageDispatch(mv, slot, 4);
    }
}
