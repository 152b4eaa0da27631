package com.welbezo.bugtale.service.net;

import com.google.protobuf.AbstractMessageLite;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;
import com.welbezo.common.util.timing.TimingUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous communication with BugTale propagates through this manager
 * class.<br>
 * <br>
 * 
 * It implements the ability for the client to continue its execution without
 * waiting for network failures or blocking on function calls.<br>
 * While the service is disconnected from BugTale, the client will not
 * experience network delays.<br>
 * Following the client's request, he will be able to notify this manager that
 * this request is optional for him.<br>
 * <br>
 * When the service is failing to send messages due to network issues, reliable
 * requests are retried in the background until the service recovers.<br>
 * Only a limited number of requests are queued meanwhile; further requests
 * are dropped.<br>
 * 
 */

public class AsyncRequestsManager extends CancelableTask {
	private static final Logger logger = LoggerFactory.getLogger(AsyncRequestsManager.class);

	// Time between prints that are related to repeated failures - this can help
	// the user understand that failures is continuous if it is printed but
	// nothing happens
	// and avoid suspecting that its corrupted
	private static final long LOG_PRINTS_INTERVAL_MILLISECONDS = 300000L;

	// When the service can not be connected in the past, this constant will
	// control the sleep period before the attempts to communicate with the
	// service will be resumed
	private static final long NETWORK_FAILURES_RECOVERY_MILLISECONDS = 5 * 1000L;

	// This defines the constant poll period that will take place on each loop
	// iteration below
	private static final long POLL_BLOCK_MAX_MILLISECONDS = 5 * 1000L;

	// The maximum number of requests that will be kept before new requests are
	// dropped (see enqueue)
	private static final int MAX_SIZE_OF_QUEUE = 1000;

	// Asynchronous tasks that will fail too many times due to non connection
	// issues will be dropped after this number of attempts.
	private static final int NUMBER_OF_ALLOWED_NON_CONNECTION_ISSUES = 10;

	/**
	 * volatile lets the double-checked lock in getInstance hand a fully constructed manager to
	 * other threads.
	 */
	private static volatile AsyncRequestsManager instance = null;

	// Initialize as single threaded pool.
	private final ThreadPoolExecutor asyncExecutor = //
	        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), //
	                TakipiThreadFactory.getThreadFactory("ARM", "T", true));

	private final BlockingQueue<RequestArgs> queue;
	private final AtomicLong dropCounter;
	private final AtomicLong droppingLogLastMillis;

	/**
	 * Returns the ready for work Asynchronous requests manager.
	 */
	public static AsyncRequestsManager getInstance() {
		if (instance == null) {
			synchronized (AsyncRequestsManager.class) {
				if (instance == null) {
					instance = new AsyncRequestsManager();
				}
			}
		}
		return instance;
	}

	private AsyncRequestsManager() {
		queue = new LinkedBlockingQueue<>(MAX_SIZE_OF_QUEUE);

		dropCounter = new AtomicLong(0);
		droppingLogLastMillis = new AtomicLong(-1);

		// The worker thread starts running doRun here, before the constructor returns, so every
		// field it reads must be assigned above this line.
		asyncExecutor.execute(this);
		verboseLog("Initialized");
	}

	/**
	 * Queues the message to be sent asynchronously to the specified url.
	 * 
	 * @param url
	 *            - The target HTTP url.
	 * @param message
	 * @param isReliable
	 *            - Set to false if no retries should happen when encountering
	 *            network issues.
	 */
	public void httpRequestWithMessage(String url, AbstractMessageLite message, boolean isReliable) {
		enqueue(RequestArgs.of(url, message, isReliable));
	}

	private void enqueue(RequestArgs requestArgs) {
		verboseLog("Enqueuing {}", requestArgs);
		// After cancellation, requests are discarded silently and are not counted as drops.
		if (!isCancelled() && requestArgs != null) {
			// offer never blocks the caller. A full queue drops the new request and keeps the
			// older ones.
			if (!queue.offer(requestArgs)) { // Is queue full
				verboseLog("Queue full {}", requestArgs);
				// The count is cumulative since this manager was created and is never reset, so
				// the logged number is the total, not the drops since the last line.
				long currentDropCount = dropCounter.incrementAndGet();
				// Log infrequently.
				long currentTime = System.currentTimeMillis();
				long currentDroppingLogLastMillis = droppingLogLastMillis.get();
				// The initial value of -1 makes this false for any real clock value, so the first
				// drop is always logged. After that at most one line is logged per 300000 ms.
				if (currentTime < currentDroppingLogLastMillis + LOG_PRINTS_INTERVAL_MILLISECONDS) {
					return;
				}
				// Let only one thread update the last drop log ms
				if (droppingLogLastMillis.compareAndSet(currentDroppingLogLastMillis, currentTime)) {
					logger.info("Dropped the {} request because queue is full (logged only once every {} ms).", currentDropCount, LOG_PRINTS_INTERVAL_MILLISECONDS);
				}

			}
		}
	}

	/**
	 * Main polling function
	 */
	@Override
	protected void doRun() {
		// An interrupt only restarts this loop. doRun ends only through cancellation, which leaves
		// queued requests unsent and only counted in the warning.
		while (true) {
			try {
				// polling is done with a timeout so cancellation is noticed.
				// the timeout value is given by the constant
				// POLL_BLOCK_MAX_MILLISECONDS
				while (!isCancelled()) {
					// The timeout bounds how long cancellation goes unnoticed while the queue is
					// empty: up to 5 seconds.
					RequestArgs requestArgs = queue.poll(POLL_BLOCK_MAX_MILLISECONDS, TimeUnit.MILLISECONDS);
					if (requestArgs == null) {
						// nothing has returned from the poll call, this is
						// okay. try again
						continue;
					}
					verboseLog("Polled {}", requestArgs);
					send(requestArgs);
				}
				if (!queue.isEmpty()) {
					logger.warn("Async requests manager was cancelled with {} items in the queue", queue.size());
				}
				return;
			} catch (InterruptedException e) {
				// we were interrupted while waiting. continue
				logger.warn("Async Requests Manager wait interrupted.");
			}
		}
	}

	/**
	 * Sends a single requestArgs. Reliable requests keep being retried while
	 * we are failing to contact the backend.
	 * 
	 * @param requestArgs
	 */
	private void send(RequestArgs requestArgs) {
		int repeatedFailuresCounter = 0;
		int nonConnectionIssuesCounter = 0;
		long startingTime = System.currentTimeMillis();
		long timeForNextPrint = -1L;
		// Connection failures of a reliable request are retried every 5 seconds for as long as the
		// manager is not cancelled. Meanwhile every later request waits in the queue, and new ones
		// are dropped once 1000 are waiting.
		while (!isCancelled()) {
			// Captured before the attempt so the recovery line appears only when at least one
			// earlier attempt failed.
			boolean isFailedBefore = (repeatedFailuresCounter > 0);
			long currentTime = System.currentTimeMillis();
			try {
				NetUtils.httpRequestWithMessage(requestArgs.link, requestArgs.message);
				if (isFailedBefore) {
					logger.info("Recover after {} attempts ( {}ms )", repeatedFailuresCounter, currentTime - startingTime);
				}
				verboseLog("Sent: {}", requestArgs);
				return;
			} catch (ServiceNotConnectedException e) {
				verboseLog("Service is not connected: {}", requestArgs);
				// we wait for standard backoff.
			} catch (Exception e) {
				verboseLog("Error sending: {} {}", requestArgs, e.getMessage());
				// Only errors other than ServiceNotConnectedException count here. The 11th such
				// failure drops a reliable request, after ten 5-second sleeps, so about 50 seconds
				// in.
				if (++nonConnectionIssuesCounter > NUMBER_OF_ALLOWED_NON_CONNECTION_ISSUES) {
					logger.warn("Dropping attempt to send {} after {} attempts", requestArgs, nonConnectionIssuesCounter, e);
					return;
				}
			}
			// Non-reliable requests get exactly one attempt, whatever the error.
			if (!requestArgs.isReliable) {
				// we did not manage to get through, and the requestArgs is an
				// optional one - drop it
				verboseLog("Dropped non-reliable: {} {}", requestArgs);
				return;
			}
			++repeatedFailuresCounter;
			// wait before retrying so the service has time to recover.
			if (!TimingUtil.safeSleep(NETWORK_FAILURES_RECOVERY_MILLISECONDS)) { // in case we were cancelled
				verboseLog("Sleep interrupted {}");
				return;
			}
			verboseLog("Waiting for connectivity {}", requestArgs);
			// On the first failure isFailedBefore is false, so it is always logged. Later failures
			// are logged only once currentTime, taken before the attempt, reaches the stored time.
			if ((isFailedBefore) && (currentTime < timeForNextPrint)) {
				continue;
			}
			timeForNextPrint = currentTime + LOG_PRINTS_INTERVAL_MILLISECONDS;
			logger.info("Failed to send message for the {} time during {}ms (logged only once every {} ms).", //
			        repeatedFailuresCounter, currentTime - startingTime, LOG_PRINTS_INTERVAL_MILLISECONDS);
		}
	}

	private void verboseLog(String message, Object ... params) {
		if (ServiceConfigHelper.isVerboseAsyncRequests()) {
			logger.info("ARM: " + message, params);
		}
	}

	/**
	 * Holds the data of a single queued request.
	 */
	private static class RequestArgs {

		final String link;
		final AbstractMessageLite message;
		final boolean isReliable;

		private RequestArgs(String theLink, AbstractMessageLite theMessageToSend, boolean theIsReliable) {
			this.link = theLink;
			this.message = theMessageToSend;
			this.isReliable = theIsReliable;
		}

		@Override
		public String toString() {
			// Only the link is printed, so log lines never contain the message body.
			return link;
		}

		/**
		 * Creates a new request holding the given arguments.
		 */
		static RequestArgs of(String link, AbstractMessageLite message, boolean isReliable) {
			return new RequestArgs(link, message, isReliable);
		}
	}

	/**
	 * Only clears the reference. The old manager keeps running until it is shut down, and the next
	 * getInstance starts a new thread with an empty queue.
	 */
	public static void nullify() {
		synchronized (AsyncRequestsManager.class) {
			instance = null;
		}
	}

	/**
	 * cancel comes first so that the loops see isCancelled once shutdownNow interrupts the worker
	 * out of its poll or sleep.
	 */
	public void shutdown() {
		cancel();
		asyncExecutor.shutdownNow();
	}
}
