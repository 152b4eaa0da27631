/*
 * Stores one agent's location id as text in two files inside the agent directory, plus an
 * in-memory copy. setLocationId writes the pending file first and then the main file, and caches
 * the value only when both writes succeed. getLocationId returns the cached value or reads and
 * parses the main file. getPendingLocationId reads the pending file, and pendingLocationHandled
 * deletes it. Reads, writes and the cache are all guarded by the sourceFile monitor, and every I/O
 * or parse error is logged and becomes a null result or an early return.
 */
package com.welbezo.bugtale.service.zeus.agent;

import com.welbezo.common.consts.GlobalConstants;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusAgentSourceLocations {
	private static final Logger logger = 
			LoggerFactory.getLogger(ZeusAgentSourceLocations.class);
	
	private static final String SOURCES_FILE_NAME = "source-locations"; 
	private static final String PENDING_SOURCES_FILE_NAME = "source-locations.pending";
	
	private final File sourceFile;
	private final File pendingSourceFile;
	
	/**
	 * Null means not loaded yet or the last write failed, and the next getLocationId then reads
	 * from disk.
	 */
	private Long cachedLocationId;
		
	public ZeusAgentSourceLocations(File agentDir) {
		sourceFile = new File(agentDir, SOURCES_FILE_NAME);
		pendingSourceFile = new File(agentDir, PENDING_SOURCES_FILE_NAME);
		
		cachedLocationId = null;
	}
	
	public void setLocationId(long locationId) {
		synchronized (sourceFile) {
			// An id equal to the cached one skips both file writes; the comparison unboxes the
			// cached Long.
			if (cachedLocationId != null && cachedLocationId == locationId) {
				return;
			}

			// The cache is cleared before writing, so a failure in either write makes later reads
			// go back to the main file instead of returning a stale value.
			cachedLocationId = null;
			String locationIdStr = Long.toString(locationId);
			
			try {
				FileUtils.writeStringToFile(pendingSourceFile, 
						locationIdStr, GlobalConstants.DEFAULT_CHARSET);
			} catch (Exception e) {
				logger.error("Error writing source ID {} to {} (local class storage).", 
						locationId, pendingSourceFile, e);
				return;
			}
			
			try {
				FileUtils.writeStringToFile(sourceFile, 
						locationIdStr, GlobalConstants.DEFAULT_CHARSET);
			} catch (Exception e) {
				logger.error("Error writing source ID {} to {} (local class storage).", 
						locationId, sourceFile, e);
				return;
			}
			
			// Only cache result if new and successful.
			cachedLocationId = locationId;
		}
	}
	
	public Long getLocationId() {
		if (!sourceFile.canRead()) {
			return null;
		}

		synchronized (sourceFile) {
			if (cachedLocationId != null)
				return cachedLocationId;
			
			// A read or parse failure stores null, so the next call tries the file again.
			cachedLocationId = readLocationFile(sourceFile);
			return cachedLocationId;
		}
	}

	private Long readLocationFile(File file) {
		String locationId = null;
		try {
			locationId = FileUtils.readFileToString(file, 
					GlobalConstants.DEFAULT_CHARSET);
		} catch (Exception e) {
			logger.error("Error reading location ID from {} (local class storage).", 
					file, e);
			return null;
		}

		try {
			return Long.parseLong(locationId);
		} catch (Exception e) {
			logger.error("Error parsing location ID {} (local class storage).", 
					locationId, e);
			return null;
		}
	}
	
	public Long getPendingLocationId() {
		if (!pendingSourceFile.canRead()) {
			return null;
		}

		synchronized (sourceFile) {
			// The pending value is never cached; every call reads the file again.
			return readLocationFile(pendingSourceFile);
		}
	}
	
	public void pendingLocationHandled() {
		if (!pendingSourceFile.canRead()) {
			return;
		}
		
		synchronized (sourceFile) {
			try {
				pendingSourceFile.delete();
			} catch (Exception e) {
				logger.error("Error removing pending source file {} (local class storage).", 
						pendingSourceFile, e);
			}
		}
	}
}
