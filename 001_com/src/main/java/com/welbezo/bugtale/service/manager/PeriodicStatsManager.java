/*
 * Completes a periodic stats message received from native code with disk and Java heap figures,
 * then writes it as a single info log line. newPeriodicStats copies the incoming message into a
 * builder and fills in the installation partition sizes and a heap status string. It then hands
 * the built message to logPeriodicStats, which renders each metric as a bracketed field and uses
 * N/A for any count the message does not carry. One shared instance is reached through
 * getInstance.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.bugtale.service.util.FileSystemUtil;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.util.date.DateUtil;
import com.welbezo.common.util.string.StringUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicStatsManager
{
    private final Logger logger = LoggerFactory.getLogger(PeriodicStatsManager.class);

    /**
     * Created lazily in getInstance; it is volatile so that the double-checked locking there
     * publishes a fully constructed object to other threads.
     */
    private static volatile PeriodicStatsManager instance;

    private static final String INVALID = "N/A";

    public static PeriodicStatsManager getInstance()
    {
        if (instance == null)
        {
            synchronized (PeriodicStatsManager.class)
            {
                if (instance == null) instance = new PeriodicStatsManager();
            }
        }

        return instance;
    }

    public void newPeriodicStats(TandemProto.PInternalPeriodicStats periodicStatsFromNative)
    {
        TandemProto.PInternalPeriodicStats.Builder periodicStatsBuilder = periodicStatsFromNative.toBuilder();
        fillHomeDirectoryStats(periodicStatsBuilder);
        fillJavaHeapStats(periodicStatsBuilder);

        logPeriodicStats(periodicStatsBuilder.build());
    }

    /**
     * Used space is total minus usable: a 100 GB partition with 30 GB usable gives 70 GB used. If
     * the home folder is missing, nothing is set, and the log later prints disk-space as N/A.
     */
    private void fillHomeDirectoryStats(TandemProto.PInternalPeriodicStats.Builder internalStats)
    {
        File homeDirectory = new File(FileSystemUtil.getHomeFolder());
        if (!homeDirectory.exists()) return;

        long totalSpace = homeDirectory.getTotalSpace();
        long usedSpace = totalSpace - homeDirectory.getUsableSpace();

        internalStats.setInstallationPartitionTotalBytes(totalSpace);
        internalStats.setInstallationPartitionUsedBytes(usedSpace);
    }

    private void fillJavaHeapStats(TandemProto.PInternalPeriodicStats.Builder internalStats)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean memoryPool : memoryPools)
            {
                // Only the pool named "PS Old Gen" is reported, so the old segment appears only
                // when that pool exists. Otherwise the string starts with the heap part.
                if ("PS Old Gen".equals(memoryPool.getName()))
                {
                    MemoryUsage memoryUsage = memoryPool.getUsage();
                    // Takes the floor of used over max as a percent: 750 MB used of 1000 MB max
                    // gives 75.
                    int oldPercentage = (int) Math.floor(((double) memoryUsage.getUsed() / (double) memoryUsage.getMax()) * 100.0);
                    sb.append("(old: ")
                            .append(oldPercentage)
                            .append("%)");
                }
            }

            MemoryMXBean memoryUsage = ManagementFactory.getMemoryMXBean();
            int memoryPercentage = (int) Math.floor(((double) memoryUsage.getHeapMemoryUsage().getUsed() / (double) memoryUsage.getHeapMemoryUsage().getMax()) * 100.0);

            sb.append("(heap: ")
                    .append(memoryPercentage)
                    .append("%)");

            sb.append("(non-heap: ")
                    .append(FileUtils.byteCountToDisplaySize(memoryUsage.getNonHeapMemoryUsage().getUsed()))
                    .append(")");
        }
        catch (Exception e)
        {
            // On failure, the exception message is appended after whatever was already built, so a
            // partial status such as the old percentage stays in the string.
            sb.append(e.getMessage());
        }

        internalStats.setHeapStatus(sb.toString());
    }

    private void logPeriodicStats(TandemProto.PInternalPeriodicStats periodicStats)
    {
        // Evaluated left to right: the elapsed millis are computed as a long first, then
        // concatenated with "ms".
        String collectionTime = DateUtil.nowMillis() - periodicStats.getCollectionStartTime() + "ms";

        String numOfThreads = periodicStats.hasNumOfThreads() ?
                String.valueOf(periodicStats.getNumOfThreads()) : INVALID;

        String numOfSockets = periodicStats.hasNumOfSockets() ?
                String.valueOf(periodicStats.getNumOfSockets()) : INVALID;

        String numOfFileDescriptors = periodicStats.hasNumOfFileDescriptors() ?
                String.valueOf(periodicStats.getNumOfFileDescriptors()) : INVALID;

        String diskSpace = INVALID;
        // Both sizes are needed; if either is unset, the disk field stays N/A.
        if (periodicStats.hasInstallationPartitionTotalBytes() &&
                periodicStats.hasInstallationPartitionUsedBytes())
        {
            String usedDiskSpace = FileUtils.byteCountToDisplaySize(periodicStats.getInstallationPartitionUsedBytes());
            String totalDiskSpace = FileUtils.byteCountToDisplaySize(periodicStats.getInstallationPartitionTotalBytes());

            diskSpace = usedDiskSpace + "/" + totalDiskSpace;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("InternalStats: ");

        appendMetric(sb, "col-time", collectionTime, 5);
        appendMetric(sb, "threads", numOfThreads, 4);
        appendMetric(sb, "sockets", numOfSockets, 4);
        appendMetric(sb, "file-desc", numOfFileDescriptors, 6);
        appendMetric(sb, "heap", periodicStats.getHeapStatus(), 40);
        appendMetric(sb, "disk-space", diskSpace, 0);

        logger.info(sb.toString());
    }

    /**
     * Writes "[title: val]". A maxSize of 0 leaves val as is; any other value passes val through
     * StringUtil.padRight with that width.
     */
    private static void appendMetric(StringBuilder sb, String title, String val, int maxSize)
    {
        sb.append("[")
                .append(title)
                .append(": ");

        if (maxSize == 0)
        {
            sb.append(val);
        }
        else
        {
            sb.append(StringUtil.padRight(val, maxSize));
        }

        sb.append("]");
    }
}
