/*
 * Wraps NetUtils downloads and uploads by URL, counting every attempt as an S3 call and every
 * failure as an S3 error in the PlutoManager. The plain methods rethrow failures as
 * IllegalStateException; the Safe variants log instead and return null or false.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.bugtale.service.net.NetUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOManager {

	private static final Logger logger = LoggerFactory.getLogger(IOManager.class);

	public static byte[] getBytes(String url) {
		// Counted before the attempt, so each call is recorded whether it succeeds or fails.
		reportS3Call();
		try {
			return NetUtils.downloadBytes(url);
		} catch (Exception e) {
			reportS3Error();
			throw new IllegalStateException(e);
		}
	}

	public static byte[] getBytesSafe(String url) {
		try {
			// Errors from getBytes were already counted there; this layer only logs and maps them
			// to null.
			return getBytes(url);
		} catch (Exception e) {
			logger.error("Error retrieving: {}.", url, e);
			return null;
		}
	}

	public static void putBytes(String url, File file) {
		reportS3Call();
		try {
			NetUtils.uploadBytes(url, file);
		} catch (Exception e) {
			reportS3Error();
			throw new IllegalStateException(e);
		}
	}

	public static void putBytes(String url, byte[] bytes) {
		reportS3Call();
		try {
			NetUtils.uploadBytes(url, bytes);
		} catch (Exception e) {
			reportS3Error();
			throw new IllegalStateException(e);
		}
	}

	public static boolean putBytesSafe(String url, byte[] bytes) {
		try {
			putBytes(url, bytes);
			return true;
		} catch (Exception e) {
			logger.error("Error storing {} bytes at: {}.", bytes.length, url, e);
			return false;
		}
	}

	public static boolean putBytesSafe(String url, File file) {
		try {
			putBytes(url, file);
			return true;
		} catch (Exception e) {
			logger.error("Error storing {} at: {}.", file, url, e);
			return false;
		}
	}

	private static void reportS3Call() {
		ServiceManager.getInstance().getPlutoManager().reportS3Call();
	}

	private static void reportS3Error() {
		ServiceManager.getInstance().getPlutoManager().reportS3Error();
	}
}
