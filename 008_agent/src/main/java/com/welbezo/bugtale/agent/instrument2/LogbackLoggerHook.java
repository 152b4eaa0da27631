package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * Records logback calls: the Logger.filterAndLog_* methods (fqcn, marker, level, message, then
 * an argument array, one or two arguments, and the throwable) pass CH.l the slots LogbackBridge
 * reads: 0 time, 1 level, 2 message, 3 logger, 4 marker, 5 argument count (0 for the array), 6
 * and 7 arguments, 8 throwable.
 */
public final class LogbackLoggerHook extends LogAdviceBase {

    private static final String PREFIX = "(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;";

    public LogbackLoggerHook(int level) {
        super(level);
    }

    @Override
    protected final Map createMethodMap() {
        return addMethods(null, "ch/qos/logback/classic/Logger",
                "filterAndLog_0_Or3Plus" + PREFIX + "[Ljava/lang/Object;Ljava/lang/Throwable;)V",
                "filterAndLog_1" + PREFIX + "Ljava/lang/Object;Ljava/lang/Throwable;)V",
                "filterAndLog_2" + PREFIX + "Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final CallSiteRewriter createEmitter() {
        return new LogHookEmitter(this) {
            @Override
            LevelEmitter levelEmitter(String methodName) {
                return new ArgsLevel(methodName.equals("filterAndLog_1") ? 1 : methodName.equals("filterAndLog_2") ? 2 : 0);
            }
        };
    }

    private final class ArgsLevel implements LevelEmitter {
        private final int argCount;

        ArgsLevel(int argCount) {
            this.argCount = argCount;
        }

        @Override
        public int emitIntValue(MethodVisitor mv, int count) {
            return LogHookEmitter.emitLevelInt(mv, count, 3, "ch/qos/logback/classic/Level", "toInt");
        }

        @Override
        public int emitLevel(MethodVisitor mv, int count) {
            count = writeCurrentTimeMillis(mv, count);
            count = writeLoadLocal(mv, 3, count);
            count = writeLoadLocal(mv, 4, count);
            count = writeLoadLocal(mv, 0, count);
            count = writeLoadLocal(mv, 2, count);
            count = writeBoxedInt(mv, argCount, count);
            count = writeLoadLocal(mv, 5, count);
            count = argCount == 2 ? writeLoadLocal(mv, 6, count) : writeNull(mv, count);
            count = writeLoadLocal(mv, argCount == 2 ? 7 : 6, count);
            return writeNulls(mv, 3, count);
        }
    }
}
