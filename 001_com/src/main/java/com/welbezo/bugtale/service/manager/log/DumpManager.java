/*
 * Finds .NET dump files in the Dumps folder under the service home and queues them for upload on a
 * single background thread. uploadDumps scans on the caller's thread and submits one
 * HugeFilesUploadTask for the whole list, which deletes each dump once it is uploaded.
 */
package com.welbezo.bugtale.service.manager.log;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpManager {
	private static final Logger logger = LoggerFactory.getLogger(DumpManager.class);

	private static final String DOTNET_DUMP_FILE_EXTENSION = "dmp";
	private static final String UPLOAD_FILE_PREFIX = "dump";

	/**
	 * 4 GiB: the first three factors multiply as int to 4194304, then the long literal widens the
	 * product to 4294967296 bytes.
	 */
	private static final long MAX_DUMP_SIZE = 4 * 1024 * 1024 * 1024l;

	/**
	 * The queue is unbounded, so every uploadDumps call that finds dumps is accepted and runs
	 * after earlier uploads finish.
	 */
	private static final ThreadPoolExecutor dumpsUploaderExecutor =  new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			TakipiThreadFactory.getThreadFactory("DMPM", "T", true));

	public static void shutdown() {
		dumpsUploaderExecutor.shutdownNow();
	}

	public static void uploadDumps(int servicePid) {
		List<File> dumpsToUpload = collectDumps();
		if (!dumpsToUpload.isEmpty()) {
			dumpsUploaderExecutor.submit(new HugeFilesUploadTask(servicePid, UPLOAD_FILE_PREFIX, dumpsToUpload));
		}
	}

	/**
	 * Returns an empty list when the folder is missing or unreadable, or when the scan throws. The
	 * suffix match ignores case, so crash.DMP counts. Unreadable dumps stay on disk, while a dump
	 * over MAX_DUMP_SIZE is deleted.
	 */
	private static List<File> collectDumps() {
		File dumpsFolder = new File(FilenameUtils.concat(ServiceWorkFolders.TAKIPI_HOME, "Dumps"));
		List<File> result = Lists.newArrayList();
		try {
			if (!dumpsFolder.exists()) {
				return result;
			}

			if (!dumpsFolder.canRead()) {
				logger.error("Failed to read dumps folder {}", dumpsFolder.getName());
				return result;
			}

			IOFileFilter filter =
					new SuffixFileFilter(DOTNET_DUMP_FILE_EXTENSION, IOCase.INSENSITIVE);

			// Only the files directly in the Dumps folder are collected; subfolders are not scanned
			Collection<File> dumpFiles =
					FileUtils.listFiles(dumpsFolder, filter, null);

			for (File file : dumpFiles) {
				if (!file.canRead()) {
					logger.error("Failed to add {} into dump list for uploading", file.getName());
				} else if (file.length() > MAX_DUMP_SIZE) {
					logger.warn("Dump file {} is too large for uploading, file size {} bytes", file.getName(), file.length());
					FileUtils.deleteQuietly(file);
				} else {
					result.add(file);
				}
			}

			return result;
		} catch (Exception e) {
			logger.error("Error scanning dump files.",  e);
			return Collections.emptyList();
		}
	}
}
