package com.welbezo.bugtale.service.manager.log;

import ch.qos.logback.core.rolling.helper.FileFilterUtil;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceServletProto;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogManagerUploadTask implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(LogManagerUploadTask.class);

	/**
	 * Sent as the request's service ID, while the key path uses LogManager's current service ID.
	 */
	private final String serviceId;
	private final String filenameToUpload;

	public LogManagerUploadTask(String serviceId, String filenameToUpload) {
		this.serviceId = serviceId;
		this.filenameToUpload = filenameToUpload;
	}

	@Override
	public void run() {
		File fileToUpload = new File(filenameToUpload);
		// A missing or unreadable file is left in place and only logged.
		if (!fileToUpload.exists()) {
			logger.warn("Error with: {}. File missing.", filenameToUpload);
			return;
		}

		if (!fileToUpload.canRead()) {
			logger.warn("Error with: {}. Can't read file.", filenameToUpload);
			return;
		}

		int logLevel = ServiceConfigHelper.getLogUploadLevel();
		// Any level above zero disables upload here, stricter than LogManager.uploadLogFile, which
		// allows up to LOG_DEBUG; the file is still deleted.
		if (logLevel > 0) {
			logger.info("Log upload task disabled ({}).", logLevel);
			FileUtils.deleteQuietly(fileToUpload);
			return; // no uploading.
		}

		try {
			// The key keeps only the last path component after backslashes become slashes, e.g.
			// C:\logs\a.zip gives a.zip.
			String filenameKey = FileFilterUtil.afterLastSlash(FileFilterUtil.slashify(filenameToUpload));
			ServiceServletProto.PBatchSignedUrlRequest.Builder batchRequestBuilder = ServiceServletProto.PBatchSignedUrlRequest.newBuilder().setServiceId(serviceId);
			ServiceServletProto.PSignedUrlRequest.Builder requestBuilder = ServiceServletProto.PSignedUrlRequest.newBuilder();
			String key = LogManager.getUploadFolderPrefix() + filenameKey;
			requestBuilder.setKey(key);
			batchRequestBuilder.addRequests(requestBuilder.build());

			ServiceServletProto.PBatchSignedUrlResult signedUrlResult = BackendInterface.get().batchSignUrls(batchRequestBuilder.build());

			if (signedUrlResult != null && signedUrlResult.getResultsCount() > 0) {
				ServiceServletProto.PSignedUrlResult result = signedUrlResult.getResults(0);
				String uploadTargetUrl = result.getUrl();
				IOManager.putBytes(uploadTargetUrl, fileToUpload);
			} else {
				logger.error("Unable to sign URL for: {}.", filenameToUpload);
			}
		} catch (Exception e) {
			logger.error("Unable to sign URL for: {}.", filenameToUpload, e);
		} finally {
			// Deletion sits in finally, so a failed sign or put still removes the file and it is
			// not tried again.
			FileUtils.deleteQuietly(fileToUpload);
		}
	}
}
