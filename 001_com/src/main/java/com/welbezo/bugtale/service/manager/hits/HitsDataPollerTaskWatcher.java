/*
 * Tracks the progress of a polling loop so another thread can tell when it has stalled. The loop
 * reports iteration starts and ends, found and read files, enqueued files and out-of-memory
 * events, and each update writes volatile fields under the shared lock. validateThreadRunning
 * flags a stall when the last iteration start, or an enqueued file not yet read, is older than the
 * given threshold. It then logs one diagnostic line, and no further lines once MAX_LOG_COUNT lines
 * have been written, since logCount is never lowered.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.common.util.timing.Lapwatch;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitsDataPollerTaskWatcher {
	private static final long MILLIS_NOT_SET = 0;
	private static final int MAX_LOG_COUNT = 1;

	private final Logger logger = LoggerFactory.getLogger(HitsDataPollerTaskWatcher.class);
	private final Object lock = new Object();

	private volatile int logCount = 0;
	private volatile long lastStartedMillis = MILLIS_NOT_SET;
	private volatile long lastDoneMillis = MILLIS_NOT_SET;
	private volatile Lapwatch lastLapwatch = null;
	private volatile File lastFoundHitFile = null;
	private volatile File lastReadHitFile = null;
	private volatile boolean oomOccurred = false;

	private volatile long lastFileEnqueuedMillis = MILLIS_NOT_SET;
	private volatile long lastFileHandledMillis = MILLIS_NOT_SET;

	/**
	 * Returns the new Lapwatch, the same instance whose toString the stuck log line prints.
	 */
	public Lapwatch iterationStart() {
		synchronized (lock) {
			lastStartedMillis = System.currentTimeMillis();
			lastLapwatch = new Lapwatch();

			return lastLapwatch;
		}
	}

	public void iterationDone() {
		synchronized (lock) {
			lastDoneMillis = System.currentTimeMillis();
		}
	}

	public void foundHitDataFile(final File foundHitDataFile) {
		synchronized (lock) {
			lastFoundHitFile = foundHitDataFile;
		}
	}

	public void readHitDataFile(final File readHitDataFile) {
		synchronized (lock) {
			lastFileHandledMillis = System.currentTimeMillis();
			// Reading a file clears the pending enqueue time, so isStuck stops timing the wait for
			// that file.
			lastFileEnqueuedMillis = MILLIS_NOT_SET;
			lastReadHitFile = readHitDataFile;
		}
	}

	public void oomOccurred() {
		synchronized (lock) {
			oomOccurred = true;
		}
	}

	public void fileEnqueued() {
		synchronized (lock) {
			lastFileEnqueuedMillis = System.currentTimeMillis();
		}
	}

	public void validateThreadRunning(final long stuckMillis) {
		// Both checks run unlocked first. isStuck is repeated under the lock, so a second caller
		// that passed them finds the start time already cleared and returns without logging.
		if (logCount >= MAX_LOG_COUNT) {
			return;
		}

		if (!isStuck(stuckMillis)) {
			return;
		}

		synchronized (lock) {
			if (!isStuck(stuckMillis)) {
				return;
			}

			++logCount;

			// Built before the reset below, so the line shows the times and OOM flag of the stall
			// being reported.
			final String logLine = createStuckPollerLogLine();

			// With the start time cleared, isStuck returns false until the next iterationStart.
			lastStartedMillis = MILLIS_NOT_SET;
			lastFileEnqueuedMillis = MILLIS_NOT_SET;
			oomOccurred = false;

			LogManager.getBackendLogger().log(
					logLine, 4, logger, "Stuck HDPT");
		}
	}

	/**
	 * Only the start time and the pending enqueue time are tested; lastDoneMillis appears only in
	 * the log line. Example: with a threshold of 60000, a start 70000 ms ago gives true even with
	 * no file pending.
	 */
	private boolean isStuck(final long stuckThresholdMillis) {
		// No activity, no stuck
		if (lastStartedMillis == MILLIS_NOT_SET) {
			return false;
		}

		final long millisSinceLastTime = System.currentTimeMillis() - lastStartedMillis;
		if (millisSinceLastTime > stuckThresholdMillis) {
			return true;
		}

		if (lastFileEnqueuedMillis == MILLIS_NOT_SET) {
			return false;
		}

		// readHitDataFile clears the enqueue time. A value here means a file was enqueued and
		// nothing has been read since; it counts as stuck once that wait exceeds the threshold.
		final long millisFileStuck = System.currentTimeMillis() - lastFileEnqueuedMillis;
		if (millisFileStuck > stuckThresholdMillis) {
			return true;
		}

		return false;
	}

	private String createStuckPollerLogLine() {
		return String.format(
				"HDPT stuck (%d/%d) (times: s:%d e:%d c:%d) (oom? %s) (lf: %s) (lr: %s) lap: %s",
				logCount,
				MAX_LOG_COUNT,
				lastStartedMillis,
				lastDoneMillis,
				System.currentTimeMillis(),
				oomOccurred ? "Y" : "N",
				lastFoundHitFile == null ? "N/A" : lastFoundHitFile.getName(),
				lastReadHitFile == null ? "N/A" : lastReadHitFile.getName(),
				lastLapwatch == null ? "N/A" : lastLapwatch.toString());
	}

}
