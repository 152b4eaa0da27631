/*
 * Keeps one Stopwatch per key in a TreeMap and creates it on first use, so timings for several
 * phases accumulate separately and can be reported together. Totals are in nanoseconds, and the
 * overall figure sums every key. Without a comparator, the TreeMap needs Comparable keys.
 */
package com.welbezo.common.util.timing;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Хранит несколько именных секундомеров с возможностьб вывести суммарную статистику
 */
public class KeyedStopwatch<K> {
    private final Map<K, Stopwatch> stopwatches = new TreeMap<K, Stopwatch>();
    private final String name;

    public KeyedStopwatch() {
        this("Default");
    }

    public KeyedStopwatch(String name) {
        this.name = name;
    }

    /**
     * Through get, any call naming an unknown key adds an empty entry, including total and pct.
     */
    public void start(K key) {
        get(key).start();
    }

    public void stop(K key) {
        get(key).stop();
    }

    public long total(K key) {
        return get(key).total();
    }

    public long total() {
        long total = 0L;
        for (Stopwatch stopwatch: stopwatches.values()) {
            total += stopwatch.total();
        }
        return total;
    }

    public long totalMillis(K key) {
        return total(key) / 1000000L;
    }

    public long totalMillis() {
        return total() / 1000000L;
    }

    // Доля (от 0 до 1) времени, которое занял данный watch от общего времени
    public double pct(K key) {
        // Divides by the sum over all keys. If every total is zero, the result is NaN.
        return (double)get(key).total() / total();
    }

    public int size() {
        return stopwatches.size();
    }

    public String name() {
        return name;
    }

    public Set<K> keys() {
        return Collections.unmodifiableSet(stopwatches.keySet());
    }

    private Stopwatch get(K key) {
        Stopwatch stopwatch = stopwatches.get(key);
        if (stopwatch == null) {
            stopwatch = new Stopwatch();
            stopwatches.put(key, stopwatch);
        }
        return stopwatch;
    }

    public void log(Logger logger) {
        logger.info("{} timings (total {} ms, {} keys).", name(), totalMillis(), size());
        // Keys are visited in the TreeMap's sorted order.
        for (K key: keys()) {
            // The value is truncated to whole milliseconds before widening to double, so keys
            // under 1 ms print as 0.0.
            double millis = totalMillis(key);
            double pct = pct(key) * 100;
            logger.info("  {}: {} ms ({}%)", new Object[]{key, millis, pct});
        }
    }
}
