/*
 * Samples per-thread CPU time on a schedule and logs each thread's share of wall-clock time since
 * the previous sample, busiest first. A lazily created singleton owns one daemon scheduler thread.
 * initialize starts periodic runs of internalRun and shutdown stops them; both do nothing when
 * threadBean is null. Each run reads every live thread's CPU time through the JVM's ThreadMXBean
 * and compares it with the sample kept in threadTimeDatas from the previous run. It then replaces
 * that map with the samples just taken. After construction, internalRun is the only reader and
 * writer of threadTimeDatas.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.StringUtil;
import com.welbezo.common.util.string.TextPrettifier;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD.AvoidThreadGroup")
public class CpuProfiler {

    /**
     * Last sample for one thread: the System.nanoTime reading and the thread's CPU time in
     * nanoseconds at that moment. internalRun updates and reuses it across runs.
     */
    protected static class ThreadCpuTimeData {
        protected long lastSystemTime;
        protected long lastCPUTime;

        protected ThreadCpuTimeData(final long systemTime, final long cpuTime) {
            this.lastSystemTime = systemTime;
            this.lastCPUTime = cpuTime;
        }
    }

    /**
     * Volatile so that a thread seeing a non-null instance in getInstance's unlocked check also
     * sees it fully constructed.
     */
    private volatile static CpuProfiler instance = null;

    private static final String THREAD_NAME = "CPUP";

    /**
     * Added to NORM_PRIORITY (5), which gives the sampler thread priority 8.
     */
    private static final int THREAD_PRIORITY_EDGE = 3;

    /**
     * The first run starts at once. Because initialize uses a fixed delay rather than a fixed
     * rate, each later run starts 10 seconds after the previous one finishes.
     */
    private static final long INITIAL_DELAY_SECONDS = 0;
    private static final long PERIOD_SECONDS = 10;

    public static CpuProfiler getInstance() {
        // Double-checked locking.
        if (null == instance) {
            synchronized (CpuProfiler.class) {
                // Checked again under the lock so that two threads racing past the first check
                // create only one instance.
                if (null == instance) {
                    instance = new CpuProfiler();
                }
            }
        }
        return instance;
    }

    protected final Logger logger = LoggerFactory.getLogger(CpuProfiler.class);

    private final ScheduledExecutorService executor;
    private final Runnable runnable;
    private final ThreadMXBean threadBean;
    /**
     * Keyed by thread id plus thread name, so a renamed thread, or an id reused under another
     * name, gets a fresh baseline instead of being diffed against the old sample.
     */
    private Map<Pair<Long, String>, ThreadCpuTimeData> threadTimeDatas;

    private CpuProfiler() {
        if(true) {
            threadBean = null;
            this.threadTimeDatas = null;
            executor = null;
            runnable = null;
            return;
        }
        
        // Sampling needs the JVM both to support and to have enabled per-thread CPU time.
        // Otherwise every field stays null, and initialize and shutdown return at once.
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

        if (threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled()) {
            // Supported; enable.
            this.threadBean = threadBean;
            this.threadTimeDatas = new HashMap<>();

            // Create executor and runnable.
            this.executor = Executors.newScheduledThreadPool(1,  new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    final Thread thread = new Thread(r, THREAD_NAME);
                    thread.setDaemon(true);
                    thread.setPriority(Thread.NORM_PRIORITY + THREAD_PRIORITY_EDGE);
                    return thread;
                }
            });

            this.runnable = new Runnable() {
                @Override
                public void run() {
                    // Catching every Throwable keeps the schedule alive, because a
                    // ScheduledExecutorService suppresses all later executions of a task that
                    // throws.
                    try {
                        internalRun();
                    } catch (final Throwable e) {
                        logger.error("Error while executing CPU profiler", e);
                    }
                }
            };

        } else {
            // Not supported; disable.
            this.threadBean = null;
            this.threadTimeDatas = null;
            this.executor = null;
            this.runnable = null;
        }
    }

    public void initialize() {
        if (this.threadBean == null) {
            // CPU time not supported; ignore.
            return;
        }

        try {
            // If shutdown has already run, the executor rejects the task and the error is only
            // logged, so the profiler cannot be restarted.
            executor.scheduleWithFixedDelay(runnable, INITIAL_DELAY_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);

        } catch (final Exception e) {
            logger.error(
                    "Error starting CPU profiler: {}: {}",
                    e.getClass().getSimpleName(),
                    e.getMessage());
        }
    }

    public void shutdown() {
        if (this.threadBean == null) {
            // CPU time not supported; ignore.
            return;
        }

        try {
            // shutdownNow interrupts a run in progress and drops pending runs; the executor cannot
            // be used again afterwards.
            executor.shutdownNow();
            logger.debug("CPU profiler stopped.");

        } catch (final Exception e) {
            logger.error(
                    "Error shutting down CPU profiler: {}: {}",
                    e.getClass().getSimpleName(),
                    e.getMessage());
        }
    }

    @SuppressWarnings("PMD.AssignmentInOperand")
    protected void internalRun() {
        // getThreadInfo returns entries in the same order as the ids, with null for threads that
        // ended in between, which is why both arrays share the index i.
        final long[] threadIds = this.threadBean.getAllThreadIds();
        final ThreadInfo[] threadInfos = this.threadBean.getThreadInfo(threadIds);

        final Map<Pair<Long, String>, ThreadCpuTimeData> newTimeDatas = new HashMap<>();
        final SortedMap<Double, String> logItemMap = new TreeMap<>();
        final StringBuilder errorStr = new StringBuilder();

        for (int i = 0; i < threadIds.length; i++) {
            final long threadId = threadIds[i];
            final ThreadInfo threadInfo = threadInfos[i];
            if (threadInfo == null) {
                // Dead thread.
                continue;
            }

            // getThreadCpuTime returns -1 when the thread is no longer alive or measurement is
            // disabled; such threads are skipped and not carried into the next map. nanoTime is
            // read straight after, so both readings refer to nearly the same moment.
            final long cpuTime = this.threadBean.getThreadCpuTime(threadId);
            final long systemTime = System.nanoTime();

            if (cpuTime != -1) {
                final String threadName =  StringUtil.safeString(threadInfo.getThreadName());
                final Pair<Long, String> keyPair = Pair.of(threadId, threadName);

                // A thread with no previous sample only gets a baseline stored, so its usage first
                // appears one period later.
                final ThreadCpuTimeData lastTimeData = this.threadTimeDatas.get(keyPair);
                if (lastTimeData == null) {
                    // No previous data; Store current data.
                    newTimeDatas.put(keyPair, new ThreadCpuTimeData(systemTime, cpuTime));

                } else {
                    // Computed as doubles so the ratio below is a fractional share, not an integer
                    // quotient.
                    final double cpuTimeDiff = cpuTime - lastTimeData.lastCPUTime;
                    final double systemTimeDiff = systemTime - lastTimeData.lastSystemTime;

                    // A sample whose CPU time grew more than wall time is reported and left out of
                    // newTimeDatas, so the thread gets a fresh baseline on the next run.
                    if (cpuTimeDiff > systemTimeDiff) {
                        // WTF? Should never happen.
                        errorStr
                            .append("[")
                            .append(threadName)
                            .append(", ")
                            .append(threadId)
                            .append(", ")
                            .append(cpuTimeDiff)
                            .append(", ")
                            .append(systemTimeDiff)
                            .append("] ");

                    } else {

                        // Example: 2,500,000,000 ns of CPU over 10,000,000,000 ns of wall time
                        // gives a ratio of 0.25, stored under key -0.25. Negating the key makes
                        // the ascending TreeMap list the busiest thread first. Threads with
                        // exactly equal ratios share a key, and only the last one written remains.
                        // A thread with zero CPU diff is not logged, but its baseline is still
                        // refreshed below.
                        if (cpuTimeDiff > 0 && systemTimeDiff > 0) {
                            // Active.
                            final String cpuUsage = TextPrettifier.formatPercentage(cpuTimeDiff, systemTimeDiff, "-");
                            logItemMap.put(- (cpuTimeDiff / systemTimeDiff), threadName + " " + cpuUsage);
                        }

                        lastTimeData.lastCPUTime = cpuTime;
                        lastTimeData.lastSystemTime = systemTime;
                        newTimeDatas.put(keyPair, lastTimeData);
                    }
                }
            }
        }

        if (!logItemMap.isEmpty()) {
            final StringBuilder logStr = new StringBuilder();
            for (final String logItem : logItemMap.values()) {
                logStr.append("[").append(logItem).append("] ");
            }
            logger.info("CPU profiling: {}.", logStr);
        }

        if (errorStr.length() > 0) {
            logger.info("CPU profiling: CPU time diff > System time diff ({}).", errorStr);
        }

        // Replace old data.
        this.threadTimeDatas = newTimeDatas;
    }
}
