package com.welbezo.bugtale.agent.instrument2;

/**
 * Where LoggerUtil sends each log line: level 0 (debug) to 4 (fatal), the line, and whether it
 * reports an exception.
 */
public interface LogSink {

    void log(int level, String message, boolean flush);
}
