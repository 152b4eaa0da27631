package com.welbezo.bugtale.service.manager.log;

import ch.qos.logback.core.rolling.RollingPolicyBase;
import ch.qos.logback.core.rolling.RolloverFailure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Rolls the service log over by compressing it into the temp folder under the file name pattern
 * (its service-id and timestamp placeholders resolved now), emptying the active file, and handing
 * the archive on to a LogManagerUploadTask.
 */
public class LogManagerUploadPolicy extends RollingPolicyBase {
	@Override
	public void rollover() throws RolloverFailure {
		String activeFileName = getActiveFileName();
		File activeFile = new File(activeFileName);
		String serviceId = LogManager.safeServiceId();
		String archiveName = LogManager.getCompressedFileName(getFileNamePattern(), serviceId);

		File archive = LogManager.compressFiles(Collections.singletonMap(activeFile, activeFile.getName()), archiveName);
		if (archive == null) {
			throw new RolloverFailure("Unable to compress " + activeFileName);
		}

		try {
			new FileOutputStream(activeFile).close();
		} catch (IOException e) {
			throw new RolloverFailure("Unable to empty " + activeFileName, e);
		}

		LogManager.submit(new LogManagerUploadTask(serviceId, archive.getPath()));
	}

	@Override
	public String getActiveFileName() {
		return getParentsRawFileProperty();
	}
}
