/*
 * Adapts an SLF4J logger to ProfilingInterface so each string written becomes one info-level log
 * entry.
 */
package com.welbezo.common.profiling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilingLoggerInterface implements ProfilingInterface {

    private final Logger internalLogger;

    /**
     * Logs under this class's own logger name. Use wrap to route output to a caller-chosen logger.
     */
    public static ProfilingInterface create() {
        return wrap(LoggerFactory.getLogger(ProfilingLoggerInterface.class));
    }

    public static ProfilingInterface wrap(Logger logger) {
        return new ProfilingLoggerInterface(logger);
    }

    private ProfilingLoggerInterface(Logger logger) {
        this.internalLogger = logger;
    }

    @Override
    public void write(String s) {
        internalLogger.info(s);
    }

}
