package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * Records log4j 1 calls: Category.forcedLog(fqcn, priority, message, thrown) passes CH.l the
 * slots Log4j1Bridge reads: 0 time, 1 message, 2 category, 3 priority, 4 thrown.
 */
public final class Log4jCategoryHook extends LogAdviceBase implements LevelEmitter {

    public Log4jCategoryHook(int level) {
        super(level);
    }

    @Override
    protected final Map createMethodMap() {
        return singletonMethods("org/apache/log4j/Category",
                "forcedLog(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final CallSiteRewriter createEmitter() {
        return new LogHookEmitter(this);
    }

    @Override
    public final int emitIntValue(MethodVisitor mv, int count) {
        return LogHookEmitter.emitLevelInt(mv, count, 2, "org/apache/log4j/Priority", "toInt");
    }

    @Override
    public final int emitLevel(MethodVisitor mv, int count) {
        count = writeCurrentTimeMillis(mv, count);
        count = writeLoadLocal(mv, 3, count);
        count = writeLoadLocal(mv, 0, count);
        count = writeLoadLocal(mv, 2, count);
        count = writeLoadLocal(mv, 4, count);
        return writeNulls(mv, 7, count);
    }
}
