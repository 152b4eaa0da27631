package com.welbezo.bugtale.service.manager;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.common.util.string.StringUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskSpaceManager {

    /**
     * Double-checked locking; volatile ensures the instance is seen fully constructed.
     */
    private static volatile DiskSpaceManager instance;

    public static DiskSpaceManager getInstance() {
        if (instance == null) {
            synchronized (DiskSpaceManager.class) {
                if (instance == null) {
                    instance = new DiskSpaceManager();
                }
            }
        }
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(DiskSpaceManager.class);

    private final File baseDir;
    /**
     * A fraction of the whole disk, not a percentage: 0.9 means 90%. It is read once at
     * construction, so config changes need a restart.
     */
    private final double maxUsage;

    private DiskSpaceManager() {

        // the directory to use as a base for all size computations
        baseDir = new File(ServiceWorkFolders.TAKIPI_WORK);

        // max usage (percentage of disk)
        maxUsage = ServiceConfigHelper.getMaxDiskUsagePercentage();
    }

    /**
     * Only logs; the space figures are read fresh on every canWriteFile call.
     */
    public void initialize() {

        logger.info("Disk space manager initialized:");
        logger.info("  Base dir:            {}", baseDir);
        logger.info("  Max usage:           {} (config: {})", StringUtil.formatPercentage(maxUsage), maxUsage);
        logger.info("  Current total space: {}", StringUtil.formatFileSize(getTotalSpace()));
        logger.info("  Current free space:  {}", StringUtil.formatFileSize(getUsableSpace()));
    }

    /**
     * Determine whether the given file can be written to disk without
     * breaching the max disk usage limit.
     *
     * @param fileName file name (for logging purposes only)
     * @param fileSize file size in bytes
     * @return true if the file can be written to disk without breaching the
     * disk usage limit; false otherwise.
     */
    public boolean canWriteFile(String fileName, long fileSize) {

        // a limit of 0.0 or less, or of 1.0 or more, is not enforced
        if (maxUsage <= 0.0 || maxUsage >= 1.0)
            return true;

        // Every failure to read disk space lets the write go ahead.
        long totalSpace = getTotalSpace();

        // size unknown or retrieval failed
        if (totalSpace == 0 || totalSpace == -1)
            return true;

        long usableSpace = getUsableSpace();

        // retrieval failed
        if (usableSpace == -1)
            return true;

        // space currently in use
        long currentSpace = totalSpace - usableSpace;

        // space in use after writing the file
        long expectedSpace = currentSpace + fileSize;

        // what our usage ratio will look like with files
        double currentUsage = currentSpace / (double) totalSpace;
        // Example: total 100 GB, usable 20 GB, so 80 GB is in use. A 15 GB file gives 95 GB / 100
        // GB = 0.95, which exceeds a limit of 0.9, so false.
        double expectedUsage = expectedSpace / (double) totalSpace;

        // not exceeding
        if (expectedUsage <= maxUsage)
            return true;

        // limit exceeded
        logger.error("Unable to write file: {} ({}); not enough free space on disk (current disk usage: {} ({}/{}); max usage: {}).",
                fileName, StringUtil.formatFileSize(fileSize),
                StringUtil.formatPercentage(currentUsage),
                StringUtil.formatFileSize(currentSpace),
                StringUtil.formatFileSize(totalSpace),
                StringUtil.formatPercentage(maxUsage));
        return false;
    }


    /**
     * File.getTotalSpace returns 0 for a path that does not exist; -1 here only means an exception
     * was thrown.
     */
    private long getTotalSpace() {
        try {
            return baseDir.getTotalSpace();
        } catch (Exception e) {
            logger.error("Error retrieving total space for: {}.", baseDir, e);
            return -1;
        }
    }

    /**
     * File.getUsableSpace accounts for this process's write permissions, so it can be less than
     * the raw free space.
     */
    private long getUsableSpace() {
        try {
            return baseDir.getUsableSpace();
        } catch (Exception e) {
            logger.error("Error retrieving usable space for: {}.", baseDir, e);
            return -1;
        }
    }
}
