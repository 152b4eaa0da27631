/*
 * Writes a report of shared memory file usage to a ProfilingInterface. log picks a directory by OS
 * family and checks that it can be read. For each fixed file-name prefix, it sums the sizes and
 * counts of the matching files and writes one aligned line. If the OS family is unsupported or the
 * directory is unreadable, the report ends after a single message.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.string.StringUtil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Outputs information about the various shared memory regions used by
 * the Bugtale Agent and Bugtale Service.
 */
public class SharedMemoryUsageLogger {

  private static final String SHARED_MEM_DIR_NIX = "/dev/shm";
  private static final String SHARED_MEM_DIR_OSX = "/tmp";

  /**
   * Matching uses startsWith, so a shorter prefix also counts files that belong to a longer one in
   * this list. For example, a file named BugtaleAgentLiveness1 is counted under both
   * BugtaleAgentLiveness and BugtaleAgent.
   */
  private static final String[] SHARED_MEM_FILE_PREFIXES = {
    "BugtaleServiceIPC",
    "BugtaleService",
    "BugtaleAgentLiveness",
    "BugtaleAgent",
    "BugtaleHeap",
    "BugtaleWatchDog",
    "BugtaleGenerators",
    "BugtaleInspector",
    "TKPA",
    "TKPI"
  };

  private final ProfilingInterface profInt;

  public SharedMemoryUsageLogger(ProfilingInterface profInt) {
    this.profInt = profInt;
  }

  public void log() {
    String sharedMemDirPath = getSharedMemDir();
    // A null directory means the OS family has no known location, so nothing else is written.
    if (sharedMemDirPath == null) {
      profInt.write("Shared memory usage logging not supported on this OS.");
      return;
    }

    File sharedMemDir = new File(sharedMemDirPath);
    profInt.write("Shared memory directory: " + sharedMemDirPath);
    profInt.write("");
    if (!sharedMemDir.canRead()) {
      profInt.write("Directory inaccessible.");
      return;
    }

    for (String filePrefix : SHARED_MEM_FILE_PREFIXES) {
      logPrefix(sharedMemDir, filePrefix);
    }
    profInt.write("");
  }

  private void logPrefix(File sharedMemDir, String filePrefix) {
    // listFiles returns null if the path is not a directory or an I/O error occurs; that case is
    // reported as 0 bytes in 0 files, the same as having no matches.
    File[] files = sharedMemDir.listFiles(new PrefixFilenameFilter(filePrefix));
    long totalFileSize;
    int totalFileCount;

    if (files != null) {
      totalFileSize = 0;
      totalFileCount = files.length;
      for (File file : files) {
        totalFileSize += file.length();
      }
    }
    else {
      totalFileSize = 0;
      totalFileCount = 0;
    }

    StringBuilder sb = new StringBuilder();
    // The total size in bytes is right-aligned to 12 characters and the prefix plus "*" is
    // left-aligned to 25, so the rows line up into columns.
    sb.append(StringUtil.padLeft(Long.toString(totalFileSize), 12));
    sb.append(" ");
    sb.append(StringUtil.padRight(filePrefix + "*", 25));
    sb.append(" (");
    sb.append(StringUtil.formatCountable(totalFileCount, "file"));
    sb.append(")");
    profInt.write(sb.toString());
  }

  private String getSharedMemDir() {
    // Every family other than NIX and OSX yields null, which log treats as unsupported.
    switch (OSUtil.getOsFamily()) {
      case NIX :
        return SHARED_MEM_DIR_NIX;
      case OSX :
        return SHARED_MEM_DIR_OSX;
      default :
        return null;
    }
  }

  /**
   * A filename filter that checks whether the filename has a specific prefix.
   * Naturally, this is case-sensitive.
   */
  private static class PrefixFilenameFilter implements FilenameFilter {

    private final String prefix;

    public PrefixFilenameFilter(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
      return name.startsWith(prefix);
    }

  }

}
