/*
 * Base Runnable that runs a subclass's doRun and logs any Throwable it throws instead of letting
 * it escape. When the static timing switch is on, it also logs the elapsed milliseconds with the
 * task name. The with factory adapts a plain Runnable under a chosen name.
 */
package com.welbezo.common.util.concurrent.tasks;

import com.google.common.base.Strings;
import com.welbezo.common.util.timing.Stopwatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GracefulTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(GracefulTask.class);

    /**
     * Shared by every task, so setting it affects each later run of any task.
     */
    private static boolean shouldLogTimes = false;

    public static void setShouldLogTimings(final boolean shouldLogTimings) {
        shouldLogTimes = shouldLogTimings;

        logger.debug("Logging task times: {}", shouldLogTimings);
    }

    @Override
    public final void run() {
        internalRun();
    }

    protected void internalRun() {
        try {
            Stopwatch watch = null;

            if (shouldLogTimes()) {
                watch = new Stopwatch();
                watch.start();
            }

            // If doRun throws, control jumps to the catch and no timing is logged for that run.
            doRun();

            // The null check is needed because the switch can be turned on while doRun is running,
            // which leaves watch null.
            if (shouldLogTimes() && watch != null) {
                watch.stop();

                logger.info("{} ms - Task {}", watch.totalMillis(), getName());
            }
        } catch (Throwable e) {
            logger.error("Error", e);
        }
    }

    protected boolean shouldLogTimes() {
        return shouldLogTimes;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    protected abstract void doRun();

    public static GracefulTask with(final String name, final Runnable runnable) {
        return new GracefulTask() {

            @Override
            protected void doRun() {
                runnable.run();
            }

            @Override
            public String getName() {
                // A null or empty name falls back to the default class-based name.
                if (Strings.isNullOrEmpty(name)) {
                    return super.getName();
                } else {
                    return name;
                }
            }

        };
    }

}
