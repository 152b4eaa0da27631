/*
 * Writes a disk-usage breakdown of one directory tree to a ProfilingInterface: partition totals
 * first, then one line per directory down to maxDepth levels below the base. Sizes and file counts
 * are summed over the whole tree at every depth; maxDepth only limits which directories get a
 * line.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.string.StringUtil;

import java.io.File;

public class DirectoryUsageLogger {
    private final ProfilingInterface profInt;
    private final File baseDir;
    private final int maxDepth;

    public DirectoryUsageLogger(
        final ProfilingInterface profInt,
        final File baseDir,
        final int maxDepth)
    {
        this.profInt = profInt;
        this.baseDir = baseDir;
        this.maxDepth = maxDepth;
    }

    public void log() {
        logTotals();
        recurseLogDirSizes(baseDir, "", 0);
        profInt.write("");
    }

    private void logTotals() {
        profInt.write("Partition size: " + ProfilingLoggerUtil.toByteSizeString(baseDir.getTotalSpace()));
        profInt.write("Free space:     " + ProfilingLoggerUtil.toByteSizeString(baseDir.getFreeSpace()));
        profInt.write("Usable space:   " + ProfilingLoggerUtil.toByteSizeString(baseDir.getUsableSpace()));
        profInt.write("");
    }

    /**
     * Walks the tree depth-first and writes a directory's line only after its children are done,
     * so deeper directories appear before their parents and the base "/" line comes last. A line
     * shows total bytes left-padded to 12 characters, the path relative to the base, the recursive
     * file count and the direct subdirectory count. Example: a base with a 100-byte file and
     * folder a holding two 50-byte files writes "100 /a (2 / 0)" and then "200 / (3 / 1)". When
     * listFiles returns null, the directory counts as empty and gets no line.
     */
    private DirectoryInfo recurseLogDirSizes(
        final File baseDir,
        final String curRelativePath,
        final int curDepth)
    {
        long totalSize = 0;
        int fileCount = 0;
        int subDirCount = 0;

        final File[] files = baseDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    final String nextRelativePath = curRelativePath + "/" + file.getName();
                    final int nextDepth = curDepth + 1;

                    final DirectoryInfo subDirecotryInfo = recurseLogDirSizes(
                        file,
                        nextRelativePath,
                        nextDepth);
                    totalSize += subDirecotryInfo.size;
                    fileCount += subDirecotryInfo.fileCount;
                    subDirCount += 1;

                } else {
                    totalSize += file.length();
                    fileCount += 1;
                }
            }

            // The base is depth 0, so a maxDepth of 2 prints the base, its children and its
            // grandchildren.
            if (curDepth <= maxDepth) {
                final String prettyRelativePath;
                if (curDepth == 0) {
                    prettyRelativePath = "/";
                } else {
                    prettyRelativePath = curRelativePath;
                }
                
                StringBuilder sb = new StringBuilder();
                sb.append(StringUtil.padLeft(Long.toString(totalSize), 12));
                sb.append(" ");
                sb.append(prettyRelativePath);
                sb.append(" ("+fileCount+" / "+subDirCount+")");

                profInt.write(sb.toString());
            }
        }

        return new DirectoryInfo(totalSize, fileCount);
    }

    private static class DirectoryInfo {
        public final long size;
        public final int fileCount;

        public DirectoryInfo(
            final long size,
            final int fileCount)
        {
            this.size = size;
            this.fileCount = fileCount;
        }
    }
}
