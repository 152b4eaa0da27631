/*
 * Keeps a durable, delayed queue of jar upload tasks served by one background thread. upload
 * builds an optional backend notification for a jar, writes the task as a protobuf file named
 * after the jar key, takes ownership of the jar's entity files and queues the task; initialize
 * reloads task files from an earlier run and starts the worker. The worker takes each task once
 * its delay has passed, persists its data and notifies the backend. On success it deletes the task
 * file and the entity files; on failure it requeues the task, waiting longer after repeated
 * failures.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.classpath.building.log.BaseClasspathBuildingStory;
import com.welbezo.bugtale.service.manager.classpath.building.log.ClasspathBuildingStory;
import com.welbezo.bugtale.service.manager.classpath.persistence.RemoteJarDataPersistence;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarVisitationState;
import com.welbezo.common.messages.ServiceProto.PJar;
import com.welbezo.common.messages.ServiceProto.PJarUploadTask;
import com.welbezo.common.messages.ServiceProto.PJarsUploadedRequest;
import com.welbezo.common.messages.ServiceProto.PJarsUploadedRequest.Builder;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;
import com.welbezo.common.util.filesystem.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarsUploader extends CancelableTask {

	protected static final Logger		logger				= LoggerFactory.getLogger(JarsUploader.class);
	/**
	 * One thread and an unbounded queue; the only job ever submitted is jarsUploader itself, so
	 * this thread runs doRun until shutdown.
	 */
	private static final ThreadPoolExecutor		jarsUploaderExecutor	= new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), TakipiThreadFactory.getThreadFactory("CPJU", "T", true));
	private static final JarsUploader			jarsUploader		= new JarsUploader();
	private static volatile boolean	initialized	= false;

	private final DelayQueue<JarTask>	tasks				= new DelayQueue<JarsUploader.JarTask>();

	/**
	 * Makes sure the object is initialized only once.
	 */
	public static void initialize() {
		// Later calls return at once; load runs before the worker is submitted, so tasks saved by
		// an earlier run are already queued when it starts taking.
		if (initialized) {
			return;
		}

		initialized = true;

		load();
		jarsUploaderExecutor.submit(jarsUploader);
	}

	public static void shutdown() {
		logger.debug("Module uploader shutting down.");

		// no waiting for the executor to terminate; a task file is only deleted after a successful upload,
		// so an unfinished task is loaded again on the next run
		jarsUploader.close();

		logger.debug("Module uploader executor shutting down.");
		// shutdownNow interrupts the worker if it is blocked in take(); doRun catches the
		// interrupt and the loop then checks isCancelled().
		jarsUploaderExecutor.shutdownNow();
	}

	// hide
	private JarsUploader() {}

	/**
	 * Creates the folder on first use.
	 */
	public static File getJarsUploadDir() {
		return FileUtil.getOrCreateFolder(ServiceWorkFolders.JARS_UPLOAD);
	}

	/**
	 * Files that fail to parse are logged and skipped but left in the folder; each loaded task
	 * starts with a zero failure count and is due 5 seconds after loading.
	 */
	private static void load() {
		Collection<File> files = FileUtils.listFiles(getJarsUploadDir(), null, false);
		for (File file : files) {
			JarTask task = JarTask.load(file);
			if (task == null) {
				continue;
			}

			jarsUploader.tasks.put(task);
		}
	}

	/**
	 * Saves the jar task.
	 * <br/>
	 * Note: taking ownership of the module files is done here.
	 */
	private static boolean save(JarTask task) {
		// make sure the upload task doesn't already exist
		File taskPath = new File(getJarsUploadDir(), task.jarKey);
		// Task files are named by jar key alone, so a second task for the same jar, even from
		// another classpath, is dropped here with its own entity files deleted, while the earlier
		// task file stays.
		if (taskPath.exists()) {
			// upload task already exists so we can drop it.
			logger.info("Jar upload task: " + task.jarKey + " already exists. dropping.");
			task.jarPersistence.deleteEntityFiles();
			return false;
		}

		// take ownership of the entity files
		if (!task.jarPersistence.takeOwnership()) {
			// When ownership fails the task is neither saved nor queued, and its files are not
			// deleted here.
			logger.error("Persister failed to take ownership; aborting module upload task {}.", task.jarKey);
			return false;
		}

		// save task
		task.save(taskPath);

		// Reached even when writing the file failed, since save(File) only logs that; the caller
		// then queues the task in memory.
		return true;
	}

	/**
	 * Errors while building, saving or queuing are logged and not rethrown, so classpath building
	 * goes on with the next jar.
	 */
	public static void upload(String serviceId, PJar jar, RemoteJarDataPersistence jarPersistence, String classpathKey,
			JarCollectorData jarData) {
		try {
			// The request may be null, meaning there is nothing to tell the backend; the task is
			// still saved and queued so its data gets persisted.
			PJarsUploadedRequest request = buildUploadRequest(serviceId, classpathKey, jarPersistence, jarData);
			JarTask task = new JarTask(jar.getKey(), classpathKey, jarPersistence, request);

			logger.info("Enqueuing module upload task for {}. Delay: {} ns.", jar.getKey(), task.getDelay(TimeUnit.NANOSECONDS));
			if (save(task)) {
				jarsUploader.tasks.put(task);
				if (ServiceConfigHelper.isVerboseJarsUploader()) {
					logger.info("Saved task for {}.", jar.getKey());
				}
			} else {
				if (ServiceConfigHelper.isVerboseJarsUploader()) {
					logger.info("Skipped saving task for {}.", jar.getKey());
				}
			}
		} catch (Exception e) {
			logger.error("Module upload task error for {}.", jar.getKey(), e);
		}
	}

	private static PJarsUploadedRequest buildUploadRequest(String serviceId, String classpathKey, RemoteJarDataPersistence jarPersistence,
			JarCollectorData jarData) {
		// is need to notify the backend
		if (!CollectionUtil.containsAny(jarData.getStates(), JarVisitationState.NEW, JarVisitationState.SERVICE_NEW)
				&& jarPersistence.isEmpty()) {
			// Example: a jar only in the ready list (state OLD) whose persistence holds nothing
			// gets no request; a NEW or SERVICE_NEW jar always gets one, even with empty
			// persistence.
			return null;
		}

		// create the request
		Builder jarsUploadedRequest = PJarsUploadedRequest.newBuilder();
		jarsUploadedRequest.setServiceId(serviceId);

		String jarName = jarData.getJar().getKey();

		// A jar with several states is listed under each matching field of the same request.
		if (jarData.getStates().contains(JarVisitationState.NEW)) {
			jarsUploadedRequest.addNewJars(jarName);
		}

		if (jarData.getStates().contains(JarVisitationState.SERVICE_NEW)) {
			jarsUploadedRequest.addServiceNewJars(jarName);
		}

		if (jarData.getStates().contains(JarVisitationState.OLD)) {
			jarsUploadedRequest.addOldJars(jarName);
		}

		jarsUploadedRequest.setClasspath(classpathKey);

		return jarsUploadedRequest.build();
	}

	/**
	 * The closed marker lets a worker blocked in take() return once the marker is due, so the loop
	 * can see the cancel.
	 */
	private void close() {
		cancel();

		tasks.add(JarTask.closedTask);
	}

	@Override
	protected void doRun() {
		while (!isCancelled()) {
			try {
				JarTask task = tasks.take();
				if (ServiceConfigHelper.isVerboseJarsUploader()) {
					logger.info("Retrieved task of {}.", task.jarKey);
				}

				// The marker carries no persistence or request, so it is skipped before execute.
				if (task == JarTask.closedTask) {
					continue;
				}

				if (execute(task)) {
					if (ServiceConfigHelper.isVerboseJarsUploader()) {
						logger.info("Executed task for {}.", task.jarKey);
					}

					// A task is finished only here, after both persisting and notifying succeeded;
					// its task file is removed before its entity files.
					deleteTaskFile(task);
					task.jarPersistence.deleteEntityFiles();
				} else {
					if (ServiceConfigHelper.isVerboseJarsUploader()) {
						logger.info("Task failed for {}.", task.jarKey);
					}

					// The task file stays on disk, so a task still failing at shutdown is retried
					// after the next load.
					task.failed();

					logger.info("Requeuing module upload task for {} (failed {}).", task.jarKey, task.failureCounter);
					tasks.add(task);
				}
			} catch (Throwable e) {
				// Catching Throwable keeps the single worker thread alive through any task error,
				// including the interrupt from shutdownNow.
				try {
					logger.error("Module upload task error.", e);
				} catch (Throwable e2) {
					// ignore
				}
			}
		}
	}

	private void deleteTaskFile(JarTask task) {
		File taskPath = new File(getJarsUploadDir(), task.jarKey);
		FileUtils.deleteQuietly(taskPath);
	}

	/**
	 * Persists first and notifies the backend second; if notifying fails the whole task is
	 * requeued, so persist runs again on the next attempt.
	 */
	private boolean execute(JarTask task) {
		// persist task data
		try {
			logger.info("Executing module upload task for {}.", task.jarKey);
			if (!task.jarPersistence.persist()) {
				logger.error("Unable to persist {}.", task.jarKey);
				return false;
			}

			return notifyJarUploaded(task);
		} catch (Exception e) {
			logger.error("Unable to persist {}.", task.jarKey, e);
			return false;
		}
	}

	/**
	 * A null request counts as success, since that jar needs no backend notification.
	 */
	private static boolean notifyJarUploaded(JarTask task) {
		// nothing to do
		if (task.jarsUploadedRequest == null) {
			return true;
		}

		// notify backend about uploaded module
		try {
			BackendInterface.get().jarsUploaded(task.jarsUploadedRequest);
			return true;
		} catch (Exception e) {
			logger.error("Error notifying backend about uploaded module " + task.jarKey + ".", e);
			return false;
		}
	}

	/**
	 * Queue element that take() can return only once its executionTime has passed.
	 */
	private static class JarTask implements Delayed {

		protected static final JarTask	closedTask						= new JarTask("Closed", "N/A", null, null);

		private static final int		UPLOAD_JAR_RETRY_RATE_CLIFF		= 5;
		private static final long		MIN_DELAY_TIME_IN_MILLI			= 5000;
		private static final long		MAX_DELAY_TIME_IN_MILLI			= 300000;

		protected final String			jarKey;
		private final String			classpathKey;
		protected final RemoteJarDataPersistence	jarPersistence;
		protected final PJarsUploadedRequest		jarsUploadedRequest;

		protected int					failureCounter;
		private long					executionTime;

		public JarTask(String jarKey, String classpathKey, RemoteJarDataPersistence jarPersistence,
				PJarsUploadedRequest jarsUploadedRequest) {
			this.jarKey = jarKey;
			this.classpathKey = classpathKey;
			this.jarPersistence = jarPersistence;
			this.jarsUploadedRequest = jarsUploadedRequest;

			failureCounter = 0;
			// A new task first becomes due 5 seconds after it is created.
			executionTime = System.currentTimeMillis() + MIN_DELAY_TIME_IN_MILLI;
		}

		public static JarTask load(File file) {
			PJarUploadTask uploadTask;
			try {
				byte[] jarTaskProto = FileUtils.readFileToByteArray(file);
				uploadTask = PJarUploadTask.parseFrom(jarTaskProto);
			} catch (Throwable e) {
				logger.error("Failed to load module upload task from file: {}.", file, e);
				return null;
			}

			// A task saved without a request is loaded with a null request, keeping the
			// no-notification case.
			PJarsUploadedRequest jarsUploadedRequest = uploadTask.hasRequest() ? uploadTask.getRequest() : null;

			ClasspathBuildingStory log = BaseClasspathBuildingStory.create();
			RemoteJarDataPersistence jarPersistence = new RemoteJarDataPersistence(log);
			jarPersistence.loadFromProto(uploadTask.getRemoteJarDataPersistence());

			JarTask jarTask = new JarTask(uploadTask.getJarKey(), uploadTask.getClasspathKey(), jarPersistence, jarsUploadedRequest);

			return jarTask;
		}

		/**
		 * Saves the task.
		 * <br/>
		 * Note: doesn't take ownership of the jar files.
		 */
		protected void save(File filePath) {
			PJarUploadTask.Builder uploadTask = PJarUploadTask.newBuilder().setJarKey(jarKey).setClasspathKey(classpathKey);

			if (jarPersistence != null) {
				uploadTask.setRemoteJarDataPersistence(jarPersistence.toProto());
			}

			if (jarsUploadedRequest != null) {
				uploadTask.setRequest(jarsUploadedRequest);
			}

			byte[] jarTaskProto = uploadTask.build().toByteArray();
			try {
				FileUtils.writeByteArrayToFile(filePath, jarTaskProto);
			} catch (IOException e) {
				logger.error("Failed to save module upload task to file: {} ({}).", new Object[] { filePath, jarKey, e });
			}
		}

		public void failed() {
			failureCounter++;

			// Failures 1 to 4 retry after MIN_DELAY_TIME_IN_MILLI (5 s); from the 5th failure on,
			// each retry waits MAX_DELAY_TIME_IN_MILLI (300 s), and nothing resets the counter in
			// memory.
			if (failureCounter >= UPLOAD_JAR_RETRY_RATE_CLIFF) {
				executionTime = System.currentTimeMillis() + MAX_DELAY_TIME_IN_MILLI;
			} else {
				executionTime = System.currentTimeMillis() + MIN_DELAY_TIME_IN_MILLI;
			}

		}

		/**
		 * Orders tasks by executionTime, earliest first, so the queue head is the next task due;
		 * equal times are ordered by jar key and then classpath key, comparing the other task's
		 * key to this one's.
		 */
		@Override
		public int compareTo(Delayed other) {
			if (other instanceof JarTask) {
				JarTask otherTask = (JarTask) other;

				if (otherTask.executionTime != executionTime) {
					return Long.valueOf(executionTime).compareTo(otherTask.executionTime);
				}

				int jarKeyCmpResult = otherTask.jarKey.compareTo(jarKey);
				if (jarKeyCmpResult != 0) {
					return jarKeyCmpResult;
				}

				return otherTask.classpathKey.compareTo(classpathKey);
			}

			if (other == null) {
				return -1;
			}

			return (int) (other.getDelay(TimeUnit.NANOSECONDS) - getDelay(TimeUnit.NANOSECONDS));
		}

		@Override
		public long getDelay(TimeUnit timeUnit) {
			// Negative once executionTime has passed, which is when DelayQueue.take() may hand the
			// task out.
			long delayTimeInMilli = executionTime - System.currentTimeMillis();

			return timeUnit.convert(delayTimeInMilli, TimeUnit.MILLISECONDS);
		}
	}
}
