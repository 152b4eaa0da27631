/*
 * Runs one background loop that works through queued source-code scans one at a time. addScan
 * queues a SourceCodeTask from any thread. initialize submits the single shared scanner to a
 * one-thread executor, where doRun sleeps, takes at most one task and drops it if ZeusManager no
 * longer knows its agent. Otherwise it runs the task inside a throttling scope. shutdown cancels
 * the loop first and then stops the executor.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;
import com.welbezo.common.util.timing.TimingUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathSourceCodeScanner extends CancelableTask {

    protected static final Logger logger = LoggerFactory.getLogger(ClasspathSourceCodeScanner.class);

    /**
     * The pause passed to TimingUtil.safeSleep before each poll, so at most one task is handled
     * per wake-up even when many are waiting.
     */
    private static final int WAIT_BETWEEN_RUNS = 2500;

    /**
     * One worker thread with an unbounded queue; the scanner holds that thread for as long as its
     * loop runs.
     */
    private static final ThreadPoolExecutor sourceScanExecutor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                                   TakipiThreadFactory.getThreadFactory("CPSCS", "T", true));

    private final static ClasspathSourceCodeScanner classpathSourceCodeScanner = new ClasspathSourceCodeScanner();

    /**
     * An unbounded, non-blocking FIFO shared between callers of addScan and the scanner thread.
     */
    private final ConcurrentLinkedQueue<SourceCodeTask> sourceCodeTaskQueue = new ConcurrentLinkedQueue<>();


    public static void initialize() {
        sourceScanExecutor.submit(classpathSourceCodeScanner);
    }

    public static void shutdown() {
        logger.info("Attached source code scanner task shutting down.");
        classpathSourceCodeScanner.close();

        logger.info("Attached source code scanner task executor shutting down.");
        sourceScanExecutor.shutdownNow();
    }


    private ClasspathSourceCodeScanner() {
        // empty
    }

    public static void addScan(String serviceId, AgentPid agentPid, Set<String> sourceLocations, Set<String> classpathLocations) {
        SourceCodeTask task = new SourceCodeTask(serviceId, agentPid, sourceLocations, classpathLocations);
        classpathSourceCodeScanner.sourceCodeTaskQueue.add(task);
    }

    @Override
    protected void doRun() {
        // A false result from safeSleep cancels the task and leaves the loop. An exception from a
        // task is logged and the loop goes on; that task was already polled, so it is not retried.
        while (!isCancelled()) {
            try {
                boolean sleepOk = TimingUtil.safeSleep(WAIT_BETWEEN_RUNS);

                if (sleepOk) {
                    SourceCodeTask task = sourceCodeTaskQueue.poll();

                    if (task == null) {
                        continue;
                    }

                    if (!ZeusManager.getInstance().agentExists(task.agentPid)) {
                        logger.debug("Agent {} was already removed, update source-code task ignored.", task.agentPid);
                        continue;
                    }

                    // push and pop are paired through finally, so a task that throws does not
                    // leave the throttling scope open for later tasks.
                    ThrottlingManager.getInstance().push("ClasspathSourceCodeScanner.scanner");

                    try {
                        task.execute();
                    } finally {
                        ThrottlingManager.getInstance().pop();
                    }
                } else {
                    logger.warn("Attached source code scanner sleep interrupted.");
                    cancel();
                    break;
                }
            } catch (Exception e) {
                logger.error("Error in attached source code scanner.", e);
            }
        }
    }

    private void close() {
        cancel();
    }
}
