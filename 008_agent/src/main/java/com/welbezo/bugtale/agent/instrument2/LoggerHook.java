package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * Records log4j2 calls: log4j-core Logger.logMessage(fqcn, level, marker, message, thrown) passes
 * CH.l the slots Log4j2Bridge reads: 0 time, 1 logger, 3 level, 4 message, 5 thrown and mode 0
 * in 6 (the message is one Message).
 */
public final class LoggerHook extends LogAdviceBase implements LevelEmitter {

    public LoggerHook(int level) {
        super(level);
    }

    @Override
    protected final Map createMethodMap() {
        return singletonMethods("org/apache/logging/log4j/core/Logger",
                "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;"
                        + "Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final CallSiteRewriter createEmitter() {
        return new LogHookEmitter(this);
    }

    @Override
    public final int emitIntValue(MethodVisitor mv, int count) {
        return LogHookEmitter.emitLevelInt(mv, count, 2, "org/apache/logging/log4j/Level", "intLevel");
    }

    @Override
    public final int emitLevel(MethodVisitor mv, int count) {
        count = writeCurrentTimeMillis(mv, count);
        count = writeLoadLocal(mv, 0, count);
        count = writeNull(mv, count);
        count = writeLoadLocal(mv, 2, count);
        count = writeLoadLocal(mv, 4, count);
        count = writeThrownOrNull(mv, 5, true, count);
        count = writeBoxedInt(mv, 0, count);
        return writeNulls(mv, 5, count);
    }
}
