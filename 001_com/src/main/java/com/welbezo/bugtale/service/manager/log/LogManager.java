/*
 * Sets up logback for the service, sending output either to the console or to a rolling file that
 * rolls by size, and sends System.out and System.err into that logger. initLog must run first. It
 * sets the static logger and fileName that the rest of the class reads, and several methods return
 * early while logger is still null. uploadLogs zips the current log together with agent files in
 * the temp folder, gets a signed URL from the backend, puts the bytes there and then deletes the
 * zip. A single-thread executor runs submitted tasks in order, and shutdown stops it along with
 * the backend logger.
 */
package com.welbezo.bugtale.service.manager.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.diag.ServiceProfilingLogger;
import com.welbezo.bugtale.service.manager.FileCleanManager;
import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.profiling.ProfilingLoggerInterface;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.string.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogManager {
	/**
	 * log uses these levels to pick the slf4j method; uploadLogFile compares the configured upload
	 * level against LOG_DEBUG, so any larger value turns off non-fatal uploads.
	 */
	public static final int LOG_DEBUG = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_WARN = 3;
	public static final int LOG_ERROR = 4;

	public static final String LOG_FILE_PREFIX = "service_log";
	public static final String LOG_FILE_EXTENSION = "log";
	public static final String COMPRESSION_TYPE = "zip";
	/**
	 * getCompressedFileName fills these markers in names built by getCompressedFileNamePattern.
	 */
	public static final String SERVICE_ID_PLACEHOLDER = "{%SERVICE_ID}";
	public static final String TIMESTAMP_PLACEHOLDER = "{%TIMESTAMP}";
	private static final String PERIODIC_LOG_TYPE = "periodic";
	private static final String ROLLING_LOG_TYPE = "rollover";
	private static final String LOG_FOLDER = "service_logs";
	/**
	 * formatPattern either replaces this marker with MEC_MDC_PATTERN or removes it. That pattern
	 * prints the face MDC value in a fixed seven-character column, or MEC when the key is absent.
	 */
	private static final String MEC_MDC_PATTERN_PLACEHOLDER = "MEC_PLACEHOLDER";
	private static final String MEC_MDC_PATTERN = "%-7.7X{face:-MEC} ";
	private static final String FILE_ENCODER_PATTERN = "{%d %-15thread " + MEC_MDC_PATTERN_PLACEHOLDER + "%-5level} %msg {%logger{0}}%n";
	private static final String CONSOLE_ENCODER_PATTERN = "{%d %-15thread " + MEC_MDC_PATTERN_PLACEHOLDER + "%-5level} %msg {%logger{0}}%n";
	private static final String COMPRESSION_EXTENSION = "." + COMPRESSION_TYPE;
	private static final String FACE_KEY = "face";
	/**
	 * The Z field gives a signed zone offset, and getCurrentTimeWithOffset then replaces that sign
	 * with a letter.
	 */
	public static final String DATE_PATTERN = "yyyy_MM_dd_HH_mm_ss_Z";

	private static final BackendLogger backendLogger = BackendLogger.create();
	/**
	 * One worker with an unbounded queue, so submitted tasks run one at a time in the order they
	 * were submitted.
	 */
	private static final ThreadPoolExecutor logsUploaderExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), TakipiThreadFactory.getThreadFactory("LGM", "T", true));

	/**
	 * Null until initLog assigns it; log, uploadLogs, logUncaughtException and compressFiles check
	 * for that before writing.
	 */
	protected static Logger logger;
	/**
	 * Path of the active service log, set by initLog and read by the rolling appender, uploadLogs
	 * and getLogTail.
	 */
	private static String fileName;

	public static void submit(Runnable task) {
		logsUploaderExecutor.submit(task);
	}

	public static void shutdown() {
		backendLogger.shutdown();
		// shutdownNow interrupts a running upload task and drops any queued ones.
		logsUploaderExecutor.shutdownNow();
	}

	public static BackendLogger getBackendLogger() {
		return backendLogger;
	}

	/**
	 * If the file can't be read, it tries createNewFile, which returns false when the path already
	 * exists, for example as an unreadable file. In that case no file appender is added.
	 * IOException, and the IllegalArgumentException FileSize.valueOf throws for an unparsable
	 * size, go up to initLog, which logs them once the logger exists.
	 */
	private static void initFileLogger(File currentServiceLog, LoggerContext loggerContext, ch.qos.logback.classic.Logger rootLogger,
			long servicePid, String maxLogSize, boolean showServiceId) throws IOException {

		boolean exists = currentServiceLog.canRead();

		if (!exists) {
			boolean createdNewFile = currentServiceLog.createNewFile();
			if (!createdNewFile) {
				return;
			}
		}

		PatternLayoutEncoder serviceLogEncoder = new PatternLayoutEncoder();
		serviceLogEncoder.setContext(loggerContext);
		serviceLogEncoder.setPattern(formatPattern(FILE_ENCODER_PATTERN, showServiceId));
		serviceLogEncoder.start();

		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		appender.setContext(loggerContext);
		// Uses the static fileName; initLog set it just before building currentServiceLog from the
		// same string.
		appender.setFile(fileName);
		appender.setEncoder(serviceLogEncoder);
		appender.setPrudent(false);

		LogManagerUploadPolicy rolloverPolicy = new LogManagerUploadPolicy();
		// For pid 1234 this gives rollover_service_log_{%SERVICE_ID}_{%TIMESTAMP}_pid_1234.zip as
		// the name pattern for rolled files.
		String compressFileNamePattern = getCompressedFileNamePattern(ROLLING_LOG_TYPE, servicePid);
		rolloverPolicy.setFileNamePattern(compressFileNamePattern);
		rolloverPolicy.setParent(appender);
		rolloverPolicy.setContext(loggerContext);

		SizeBasedTriggeringPolicy<ILoggingEvent> sizePolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		// maxLogSize is text such as 10MB; the file rolls once it grows past this size.
		FileSize maxFileSize = FileSize.valueOf(maxLogSize);
		sizePolicy.setMaxFileSize(maxFileSize);
		sizePolicy.setContext(loggerContext);
		sizePolicy.start();

		rolloverPolicy.start();

		appender.setTriggeringPolicy(sizePolicy);
		appender.setRollingPolicy(rolloverPolicy);
		appender.start();

		rootLogger.addAppender(appender);
	}

	private static void initConsoleLogger(LoggerContext loggerContext, ch.qos.logback.classic.Logger rootLogger, boolean showServiceId) {
		final PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
		consoleEncoder.setContext(loggerContext);
		consoleEncoder.setPattern(formatPattern(CONSOLE_ENCODER_PATTERN, showServiceId));
		consoleEncoder.start();

		ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<ILoggingEvent>();
		consoleAppender.setContext(loggerContext);
		consoleAppender.setEncoder(consoleEncoder);
		consoleAppender.start();

		rootLogger.addAppender(consoleAppender);
	}

	/**
	 * With showPrefix true, "{%d %-15thread MEC_PLACEHOLDER%-5level}" becomes "{%d %-15thread
	 * %-7.7X{face:-MEC} %-5level}"; with false the marker is removed, leaving one space between
	 * thread and level.
	 */
	private static String formatPattern(String pattern, boolean showPrefix) {
		if (showPrefix) {
			return pattern.replace(MEC_MDC_PATTERN_PLACEHOLDER, MEC_MDC_PATTERN);
		} else {
			return pattern.replace(MEC_MDC_PATTERN_PLACEHOLDER, "");
		}
	}

	/**
	 * Console and file output exclude each other: with toConsole set, no file appender is added
	 * even when fileName is given. With fileName null and toConsole false, this method adds no
	 * appender at all. A failure during file setup is kept until the logger exists and then
	 * reported.
	 */
	public static void initLog(String fileName, String agentsFolder, boolean toConsole, long servicePid, String maxLogSize, boolean showServiceId) {
		LogManager.fileName = fileName;
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		final ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);

		// Stop the default console appender if it exists
		final String CONSOLE = "console";
		// Only an appender named console is stopped; it stays attached to the root logger.
		Appender<ILoggingEvent> appender = rootLogger.getAppender(CONSOLE);
		if (appender != null) {
			appender.stop();
		}

		if (toConsole) {
			initConsoleLogger(loggerContext, rootLogger, showServiceId);
		}

		Exception logInitException = null;
		if (fileName != null && !toConsole) {
			File currentServiceLog = new File(fileName);
			try {
				initFileLogger(currentServiceLog, loggerContext, rootLogger, servicePid, maxLogSize, showServiceId);
			} catch (Exception e) {
				logInitException = e;
			}
		}

		logger = LoggerFactory.getLogger(LogManager.class);

		// Runs after logger is assigned, because the replacement streams read logger on every
		// print call.
		redirectConsoleToLog();

		logger.info("Bugtale starting.");

		if (logInitException != null) {
			logger.error("Error initializing log file: {} ({}: {}).", fileName, logInitException.getClass().getSimpleName(), logInitException.getMessage());
		}

		// Agent folder setup and file cleanup run after logging is ready, so anything they log
		// reaches the configured appenders.
		AgentLogManager.initAgentsFolder(agentsFolder);
		FileCleanManager.cleanFiles();
	}

	/**
	 * Only print(String) is overridden: strings from out go to the logger at info, and strings
	 * from err at error. Other write methods still reach the stream that each new PrintStream
	 * wraps. Each call wraps whatever System.out and System.err are at that moment.
	 */
	public static void redirectConsoleToLog() {
		System.setOut(new PrintStream(System.out) {
			@Override
			public void print(String s) {
				logger.info(s);
			}
		});

		System.setErr(new PrintStream(System.err) {
			@Override
			public void print(String s) {
				logger.error(s);

			}
		});
	}

	/**
	 * Returns null if the temp folder fails validation, or if any step throws, in which case the
	 * partial zip is deleted. An input that can't be opened is skipped, so the zip may hold fewer
	 * entries than the map.
	 */
	static File compressFiles(Map<File, String> fileMap, String outputFilename) {
		if (!ServiceWorkFolders.validateTempFolder()) {
			if (logger != null) {
				logger.error("Error validating temp folder: {} (not a valid directory, or inaccessible).", ServiceWorkFolders.TEMP);
			}
			return null;
		}

		// Removing separators keeps the zip directly inside TEMP; for example a/b.zip becomes
		// ab.zip.
		String finalOutputFile = outputFilename.replace("/", "").replace("\\", "");
		File compressedFile = new File(ServiceWorkFolders.TEMP, finalOutputFile);

		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {
			fos = new FileOutputStream(compressedFile);
			zos = new ZipOutputStream(fos);
			// One 4096-byte buffer is reused for every entry.
			byte[] buf = new byte[4096];

			for (Map.Entry<File, String> entry : fileMap.entrySet()) {
				File inputFile = entry.getKey();
				String inputFileName = entry.getValue();

				FileInputStream in = createFileInputStream(inputFile);
				if (in == null) {
					continue;
				}

				try {
					ZipEntry ze = new ZipEntry(inputFileName);
					zos.putNextEntry(ze);
					int len;

					while ((len = in.read(buf)) > 0) {
						zos.write(buf, 0, len);
					}
				} finally {
					IOUtil.closeQuietly(in);
					zos.closeEntry();
				}
			}

			// Closing the ZipOutputStream writes the central directory; without it the file is not
			// a readable zip.
			zos.close();
			IOUtil.closeQuietly(fos);

			return compressedFile;
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Error compressing active log file: {} ({}: {}).", outputFilename, e.getClass().getSimpleName(), e.getMessage());
			}

			IOUtil.closeQuietly(zos);
			IOUtil.closeQuietly(fos);
			FileUtils.deleteQuietly(compressedFile);

			return null;
		}
	}

	/**
	 * Returns null instead of throwing, so compressFiles can skip a missing or locked file and
	 * keep going.
	 */
	private static FileInputStream createFileInputStream(File inputFile) {
		FileInputStream fis;

		try {
			fis = new FileInputStream(inputFile);
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Error opening stream for file: {} ({}: {}).", inputFile, e.getClass().getSimpleName(), e.getMessage());
			}

			return null;
		}

		return fis;
	}

	public static String getCurrentTimeWithOffset() {
		// Uses the default time zone. An offset such as +0200 or -0500 becomes P0200 or M0500; no
		// other part of the pattern produces '-' or '+', so only that sign changes.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		String dateString = sdf.format(new Date());
		dateString = dateString.replace('-', 'M');
		dateString = dateString.replace('+', 'P');
		return dateString;
	}

	/**
	 * Fills both markers, then turns backslash, question mark and colon into underscores,
	 * including any that come from serviceId; for example S:1 becomes S_1.
	 */
	public static String getCompressedFileName(String template, String serviceId) {
		String filename = template.replace(SERVICE_ID_PLACEHOLDER, serviceId);
		filename = filename.replace(TIMESTAMP_PLACEHOLDER, getCurrentTimeWithOffset());
		return filename.replace("\\", "_").replace("?", "_").replace(":", "_");
	}

	/**
	 * For "periodic" and pid 42 this returns
	 * periodic_service_log_{%SERVICE_ID}_{%TIMESTAMP}_pid_42.zip.
	 */
	private static String getCompressedFileNamePattern(String logType, long servicePid) {
		return logType + "_" + LOG_FILE_PREFIX + "_" +
				SERVICE_ID_PLACEHOLDER + "_" +
				TIMESTAMP_PLACEHOLDER + "_pid_" +
				Long.toString(servicePid) + "." + COMPRESSION_TYPE;
	}

	public static String safeServiceId() {
		return StringUtil.nonEmpty(ServiceManager.getInstance().getMainServiceId(), "UnknownSID");
	}

	public static String getUploadFolderPrefix() {
		return getUploadFolderPrefix(safeServiceId());
	}

	/**
	 * Service id S1 gives service_logs/S1/, which uploadLogFile puts in front of the zip name to
	 * form the storage key.
	 */
	public static String getUploadFolderPrefix(String serviceId) {
		return LOG_FOLDER + "/" + serviceId + "/";
	}

	/**
	 * Synchronized, so calls run one at a time. The timestamp only has seconds, so two calls in
	 * the same second would otherwise build the same zip name in TEMP.
	 */
	public static synchronized void uploadLogs(int servicePid, boolean fatal) {
		if (logger == null) {
			return;
		}

		logger.info("Updating maintenance information.");

		ProfilingInterface profi = ProfilingLoggerInterface.wrap(logger);
		ServiceProfilingLogger profilingLogger = new ServiceProfilingLogger(profi);

		// A failure to write profiling output is ignored, so it can't stop the upload.
		try {
			profilingLogger.log();
		} catch (Exception e) {
		}

		File compressedLogFile = null;
		List<File> agentFiles = Collections.emptyList();
		boolean success = false;

		try {
			Map<File, String> compressFileMap = Maps.newHashMap();
			String key = safeServiceId();
			String compressFileNamePattern = getCompressedFileNamePattern(PERIODIC_LOG_TYPE, servicePid);
			String compressFileName = LogManager.getCompressedFileName(compressFileNamePattern, key);
			File originalLogFile = new File(fileName);

			// The log's entry name swaps zip for log, for example ..._pid_42.zip becomes
			// ..._pid_42.log. String.replace changes every occurrence, including any inside the
			// service id.
			String originalLogEntryName = compressFileName.replace(COMPRESSION_TYPE, LOG_FILE_EXTENSION);
			compressFileMap.put(originalLogFile, originalLogEntryName);

			agentFiles = AgentLogManager.collectUploadableAgentFiles();

			for (File agentFile : agentFiles) {
				// Agent files are stored under their bare names, next to the renamed service log.
				compressFileMap.put(agentFile, agentFile.getName());
			}

			compressedLogFile = LogManager.compressFiles(compressFileMap, compressFileName);

			// If compression failed, the raw log is uploaded instead, still under the key that
			// ends in .zip.
			File fileUpload = compressedLogFile != null ? compressedLogFile : originalLogFile;
			success = uploadLogFile(key, compressFileName, fileUpload, fatal);

			logger.info("Maintenance info updated.");
		} catch (Exception e) {
			// Errors, including the RuntimeExceptions from uploadLogFile, go to the backend
			// logger.
			backendLogger.log("Maintenance info update error", LOG_ERROR, logger, null, e, true);
		} finally {
			// deleteQuietly also accepts null, for when compression failed; success tells
			// cleanUploadableFiles whether the agent files actually went up.
			FileUtils.deleteQuietly(compressedLogFile);
			AgentLogManager.cleanUploadableFiles(agentFiles, success);
		}
	}

	/**
	 * Unless fatal is set, uploads only when the configured level is at most LOG_DEBUG; true once
	 * uploaded. Every failure surfaces as a RuntimeException for the caller to log.
	 */
	private static boolean uploadLogFile(String serviceId, String fileName, File fileToUpload, boolean fatal) {
		if (!fileToUpload.canRead())
			throw new RuntimeException("Can't access " + fileToUpload);

		int logLevel = ServiceConfigHelper.getLogUploadLevel();

		// For example, level LOG_INFO (2) without fatal returns false before any network call.
		if (!fatal && (logLevel > LOG_DEBUG)) {
			logger.info("Log uploading disabled ({}).", logLevel);
			return false; // no uploading.
		}

		try {
			String key = getUploadFolderPrefix(serviceId) + fileName;

			// Asks the backend to sign one key and uses only the first result returned.
			ServiceServletProto.PBatchSignedUrlResult res = BackendInterface.get().batchSignUrls(
					ServiceServletProto.PBatchSignedUrlRequest.newBuilder().setServiceId(serviceId)
							.addRequests(ServiceServletProto.PSignedUrlRequest.newBuilder().setKey(key).build()).build());

			if (res.getResultsCount() == 0)
				throw new RuntimeException("Can't sign " + fileName);

			ServiceServletProto.PSignedUrlResult result = res.getResults(0);
			String serviceLogUploadUri = result.getUrl();

			// putBytes sends the file to the signed URL, and any failure there is wrapped below.
			IOManager.putBytes(serviceLogUploadUri, fileToUpload);
			return true;
		} catch (Exception e) {
			throw new RuntimeException("Error uploading log", e);
		}
	}

	/**
	 * Unknown levels fall back to debug; every line gets a [Native] prefix.
	 */
	public static void log(String line, int logLevel) {
		if (logger == null) {
			return;
		}

		switch (logLevel) {
			case LOG_DEBUG:
				logger.debug("[Native] {}", line);
				break;
			case LOG_INFO:
				logger.info("[Native] {}", line);
				break;
			case LOG_WARN:
				logger.warn("[Native] {}", line);
				break;
			case LOG_ERROR:
				logger.error("[Native] {}", line);
				break;
			default:
				logger.debug("[Native] {}", line);
		}
	}

	public static void logUncaughtException(Thread t, Throwable e) {
		if (logger != null) {
			logger.error("Uncaught exception in thread: " + StringUtil.safeToString(t), e);
		}
	}

	public static String[] getLogTail(int numLines) {
		if (fileName == null) {
			return null;
		}

		File log = new File(fileName);
		if (!log.canRead()) {
			return null;
		}

		FileInputStream fs = null;
		InputStreamReader is = null;
		BufferedReader reader = null;

		try {
			fs = new FileInputStream(log);
			is = new InputStreamReader(fs);
			reader = new BufferedReader(is);
			Queue<String> queue = new LinkedList<String>();
			String line;

			while ((line = reader.readLine()) != null) {
				queue.add(line);

				if (queue.size() > numLines) {
					queue.remove();
				}
			}

			String[] result = new String[queue.size()];

			for (int i = 0; i < result.length; i++) {
				result[i] = queue.remove();
			}

			return result;

		} catch (Exception e) {
			logger.error("Error tailing log.", e);
			return null;
		} finally {
			IOUtil.closeQuietly(fs);
			IOUtil.closeQuietly(is);
			IOUtil.closeQuietly(reader);
		}
	}

	public static void clearLoggerFace() {
		setLoggerFace(null);
	}

	/**
	 * Puts a value under the face key in the calling thread's MDC; the line prefix shows it only
	 * when initLog ran with showServiceId. clearLoggerFace passes null as the value.
	 */
	public static void setLoggerFace(String tiny) {
		MDC.put(FACE_KEY, tiny);
	}
}
