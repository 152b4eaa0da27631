/*
 * Declares the timing operations shared by plain and nested stopwatches: start and stop, totals
 * and averages, and log output.
 */
package com.welbezo.common.util.timing;

import java.util.List;

import org.slf4j.Logger;

// Интерфейс для пар stopwatch / nested stopwatch
public interface IStopwatch {
    void start();

    void stop();

    long total();

    long totalMillis();

    long average();

    long averageMillis();

    void log(Logger logger);

    List<String> linesLog();
}
