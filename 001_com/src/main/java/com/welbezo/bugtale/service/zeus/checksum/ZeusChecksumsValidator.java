/*
 * Runs a one-time consistency check that compares the total anchor count with the number of
 * checksum rows. A marker file in the zeus home directory records that the check has run, and once
 * that file exists every later call skips the check and returns true.
 */
package com.welbezo.bugtale.service.zeus.checksum;

import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusChecksumsValidator {
	private static final Logger logger = LoggerFactory.getLogger(ZeusChecksumsValidator.class);
	
	private static final String VALIDATE_DONE_MARKER_FILE_NAME = "zeus-checksums-validated";
	
	
	public static boolean validateChecksumsIntegrity(File zeusHome,
			ZeusAnchors anchors, ZeusChecksums checksums) {
		// The marker is touched in the finally block for every outcome, including a mismatch or an
		// exception. The check therefore runs at most once per home until the file is deleted.
		if (isValidateDoneAlready(zeusHome)) {
			logger.info("Skipping zues checksums integrity validation as it is already done");
			return true;
		}
		
		try {
			logger.info("About to validate zeus checksums integrity: {}", zeusHome);
			
			Long classesCount = anchors.getTotalAnchors();
			Long checksumsCount = checksums.getTotalChecksums();
			
			// Long.equals compares the values. A -1 error fallback from getTotalChecksums would
			// show up here as a mismatch.
			if (! classesCount.equals(checksumsCount)) {
				logger.info("Classes and checksums count mismatch ({} != {})", classesCount, checksumsCount);
				return false;
			}
			
			logger.info("Zeus checksums validity check finished successully: {} {}", classesCount, checksumsCount);
			
		} catch (Exception e) {
			// An exception is only logged, and the method still returns true. Only a count
			// mismatch returns false.
			logger.error("Error validating zeus checksums", e);
		} finally {
			markChecksumsValidateDone(zeusHome);
		}
		
		return true;
	}
	
	private static File getValidateDoneMarkerFile(File zeusHome) {
		return new File(zeusHome, VALIDATE_DONE_MARKER_FILE_NAME);
	}
	
	private static boolean isValidateDoneAlready(File zeusHome) {
		File markerFile = getValidateDoneMarkerFile(zeusHome);
		return markerFile.exists();
	}
	
	private static void markChecksumsValidateDone(File zeusHome) {
		File markerFile = getValidateDoneMarkerFile(zeusHome);
		try {
			// Creates the file if it is absent, or updates its timestamp. If this fails, the check
			// runs again on the next call.
			FileUtils.touch(markerFile);
			logger.info("Marked zeus checksums integrity checked: {}", markerFile);
		} catch (Exception e) {
			logger.error("Unable to mark checksums validate done {}", markerFile, e);
		}
	}
}
