/*
 * Null object for INestedStopwatch: one shared instance whose start, stop and log do nothing,
 * whose totals and averages are zero, and whose nested-watch calls return itself, so chained
 * lookups never yield null.
 */
package com.welbezo.common.util.timing.nested;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * A singleton null object for INestedStopwatch
 *
 */
public class NullNestedStopwatch implements INestedStopwatch {

    /**
     * Volatile so the unlocked first check sees a fully constructed instance published by another
     * thread.
     */
    private static volatile NullNestedStopwatch instance = null;

    public static INestedStopwatch getInstance() {
        // Double-checked locking
        if (instance == null) {
            synchronized (NullNestedStopwatch.class) {
                // Rechecked under the lock so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new NullNestedStopwatch();
                }
            }
        }
        return instance;
    }

    private NullNestedStopwatch() {
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public long total() {
        return 0;
    }

    @Override
    public long totalMillis() {

        return 0;
    }

    @Override
    public long average() {
        return 0;
    }

    @Override
    public long averageMillis() {
        return 0;
    }

    @Override
    public void log(Logger logger) {

    }

    @Override
    public List<String> linesLog() {
        return Collections.emptyList();
    }

    @Override
    public INestedStopwatch createNestedWatch(String name) {
        // Returning itself keeps chained nested calls on the null object.
        return this;
    }

    @Override
    public INestedStopwatch getNestedWatch(String name) {
        return this;
    }
}
