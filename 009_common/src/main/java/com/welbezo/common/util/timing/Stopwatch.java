/*
 * Accumulates nanosecond durations over repeated start/stop pairs and counts completed intervals.
 * It reports totals, averages and a one-line summary. As a nested stopwatch it has no children:
 * both nested-watch lookups return the shared NullNestedStopwatch instance.
 */
package com.welbezo.common.util.timing;

import com.welbezo.common.util.timing.nested.INestedStopwatch;
import com.welbezo.common.util.timing.nested.NullNestedStopwatch;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Simple mutable object containing a number of finished operations and their aggregated
 * duration, measured in nanos.
 *
 * <p>Times between {@code #start} and {@code #stop} calls are computed using nano time (see {@link System#nanoTime()}).
 */
public class Stopwatch implements INestedStopwatch {
    private final String name;
    private boolean running;
    private long total;
    private long start;
    private int count;

    public Stopwatch() {
        this("Default", false);
    }

    public Stopwatch(boolean startWatch) {
        this("Default", startWatch);
    }

    public Stopwatch(String name) {
        this(name, false);
    }

    public Stopwatch(String name, boolean startWatch) {
        this.name = name;
        this.running = false;
        this.total = 0L;
        this.start = 0L;
        this.count = 0;

        if (startWatch) {
            start();
        }
    }

    public String name() {
        return this.name;
    }

    @Override
    public void start() {
        // Calling start while running restarts the interval and discards the time since the
        // earlier start.
        running = true;
        start = now();
    }

    @Override
    public void stop() {
        // A stop without a running interval is ignored, leaving total and count unchanged.
        if (!running) {
            return;
        }
        total += now() - start;
        running = false;
        count++;
    }

    public int count() {
        return count;
    }

    @Override
    public long total() {
        // An interval still running is not included; only stopped intervals are added.
        return total;
    }

    @Override
    public long totalMillis() {
        return total / 1000000L;
    }

    @Override
    public long average() {
        // With no completed intervals this returns 0 instead of dividing by zero.
        return count > 0 ? total() / count : 0L;
    }

    @Override
    public long averageMillis() {
        // Divides already truncated milliseconds: 2.9 ms over two runs gives 2 / 2 = 1 ms, while
        // average() gives 1,450,000 ns.
        return count > 0 ? totalMillis() / count : 0L;
    }

    private static long now() {
        // nanoTime values are only meaningful as differences, which is how start and stop use
        // them.
        return System.nanoTime();
    }

    @Override
    public void log(Logger logger) {
        logger.info(toString());
    }

    @Override
    public List<String> linesLog() {
        return Collections.singletonList(toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name());
        sb.append(" T: " + totalMillis() + "ms");
        // One run prints "Default T: 12ms". Three runs print "Default T: 12ms, A: 4ms, C: 3".
        if (count > 1) {
            sb.append(", A: " + averageMillis() + "ms");
            sb.append(", C: " + count());
        }
        return sb.toString();
    }

    @Override
    public INestedStopwatch createNestedWatch(String name) {
        // Returns the shared null object rather than a new child, so nested timings are not kept.
        return NullNestedStopwatch.getInstance();
    }

    @Override
    public INestedStopwatch getNestedWatch(String name) {
        return NullNestedStopwatch.getInstance();
    }
}
