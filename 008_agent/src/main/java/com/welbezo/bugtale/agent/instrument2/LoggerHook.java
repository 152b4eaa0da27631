package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * Records log4j2 calls: log4j-core Logger.logMessage(fqcn, level, marker, message, thrown), and
 * log(level, marker, fqcn, location, message, thrown) that log4j-api calls instead since its
 * location-aware loggers, pass CH.l the slots Log4j2Bridge reads: 0 time, 1 logger, 3 level, 4
 * message, 5 thrown and mode 0 in 6 (one message). The message goes in as its formatted text, since
 * log4j2 reuses and clears its Message objects before CH.r reads the buffer.
 */
public final class LoggerHook extends LogAdviceBase {

    private static final String LOGGER = "org/apache/logging/log4j/core/Logger";

    public LoggerHook(int level) {
        super(level);
    }

    @Override
    protected final Map createMethodMap() {
        return addMethods(null, LOGGER,
                "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;"
                        + "Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V",
                "log(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;"
                        + "Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final CallSiteRewriter createEmitter() {
        return new LogHookEmitter(this) {
            @Override
            LevelEmitter levelEmitter(String methodName) {
                return methodName.equals("log") ? new MessageLevel(1, 5) : new MessageLevel(2, 4);
            }
        };
    }

    /** The level and message locals of one method; the throwable follows the message. */
    private final class MessageLevel implements LevelEmitter {
        private final int levelLocal;
        private final int messageLocal;

        MessageLevel(int levelLocal, int messageLocal) {
            this.levelLocal = levelLocal;
            this.messageLocal = messageLocal;
        }

        @Override
        public int emitIntValue(MethodVisitor mv, int count) {
            return LogHookEmitter.emitLevelInt(mv, count, levelLocal, "org/apache/logging/log4j/Level", "intLevel");
        }

        @Override
        public int emitLevel(MethodVisitor mv, int count) {
            count = writeCurrentTimeMillis(mv, count);
            count = writeLoadLocal(mv, 0, count);
            count = writeNull(mv, count);
            count = writeLoadLocal(mv, levelLocal, count);
            count = writeLoadLocal(mv, messageLocal, count);
            Label noMessage = new Label();
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, noMessage);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/apache/logging/log4j/message/Message", "getFormattedMessage",
                    "()Ljava/lang/String;", true);
            mv.visitLabel(noMessage);
            count += 3;
            count = writeLoadLocal(mv, messageLocal + 1, count);
            count = writeBoxedInt(mv, 0, count);
            return writeNulls(mv, 5, count);
        }
    }
}
