/*
 * Creates threads for executors, numbering them with a counter kept per factory instance and
 * making each a daemon or not, as chosen when the factory was built.
 */
package com.welbezo.common.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool "NAME-SUFFIXn" (n counts from 1), e.g. "ARM-T1", "ARM-T2".
 */
public class TakipiThreadFactory implements ThreadFactory {

    private final String prefix;
    private final boolean daemon;
    /**
     * Shared by all callers of one factory; incrementAndGet keeps the numbers unique when threads
     * are created concurrently.
     */
    private final AtomicInteger counter = new AtomicInteger();

    private TakipiThreadFactory(String name, String suffix, boolean daemon) {
        this.prefix = name + "-" + suffix;
        this.daemon = daemon;
    }

    /**
     * Threads are not daemons.
     */
    public static ThreadFactory getThreadFactory(String name, String suffix) {
        return getThreadFactory(name, suffix, false);
    }

    public static ThreadFactory getThreadFactory(String name, String suffix, boolean daemon) {
        return new TakipiThreadFactory(name, suffix, daemon);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + counter.incrementAndGet());
        // Set explicitly, because a new thread would otherwise copy the daemon status of the
        // thread that creates it.
        thread.setDaemon(daemon);
        return thread;
    }
}
