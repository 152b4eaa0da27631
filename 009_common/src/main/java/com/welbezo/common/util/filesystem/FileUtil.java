package com.welbezo.common.util.filesystem;

import com.google.common.collect.Lists;
import com.welbezo.common.util.date.DateUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

  private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

  /**
   * Finds the first matching file for the given paths, see internalFindFile for details.
   * 
   * @see #internalFindFile(File, String[], String, boolean, boolean)
   */
  public static File findAnyFile(File baseLocation, String[] variants, String[] filesToFind, boolean canRead, boolean canExec) {
    // Names are tried in the given order, each with a full search. An earlier name found far away
    // wins over a later name found close by.
    for (String file : filesToFind) {
      File foundFile = findFile(baseLocation, variants, file, canRead, canExec);
      if (foundFile != null)
        return foundFile;
    }
    return null;
  }

  /**
   * Find a existing file somewhere around the given base location.
   * 
   * @param baseLocation
   *          The starting location for the search, must exists and can be a file or folder.
   * @param variants
   *          String with folder variations for the {@code fileToFind} (eg: target, build, etc).
   * @param fileToFind
   *          The name of the file/path to look for.
   * @param canRead
   *          true to require the file to be readable, false otherwise
   * @param canExec
   *          true to require the file to be executable, false otherwise
   * @return <b>null</b> if baseLocation is null or not exists.<br>
   *         The found file, if any, otherwise.
   * 
   * @see File#canRead()
   */
  public static File findFile(File baseLocation, String[] variants, String fileToFind, boolean canRead, boolean canExec) {
    try {
      return internalFindFile(baseLocation, variants, fileToFind, canRead, canExec);
    } catch (Throwable e) {
      logger.warn("An Error occurred while searching a file", e);
      return null;
    }
  }

  /**
   * Actual implementation of file search.
   * 
   * @see FileUtil#findFile(File, String[], String, boolean, boolean)
   */
  private static File internalFindFile(File baseLocation, String[] variants, String fileToFind, boolean canRead, boolean canExec) throws IOException {
    if (baseLocation != null && baseLocation.exists()) {
      // required attributes: 1 = readable, 2 = executable
      int attrMask = (canRead ? 1 : 0) | (canExec ? 2 : 0);
      // test the containing folder context (possibly up in the hierarchy)
      File libContainsFolder = baseLocation.isDirectory() ? baseLocation : baseLocation.getParentFile();
      String[] parents = new String[] { ".", "..", "../..", "../../..", "../../../..", "../../../../.." };
      // Parent levels form the outer loop, so a match closer to the start point wins over the
      // order of the variants. The search stops five levels above the start folder.
      for (String parent : parents) {
        File baseDir = new File(libContainsFolder, parent);   // a new start point
        for (String location : variants) {
          File file = new File(baseDir, location + "/" + fileToFind);
          if (file.exists()) {
            int fileAttrMask = (file.canRead() ? 1 : 0) | (file.canExecute() ? 2 : 0);
            // All required bits must be set on the file, and extra bits are ignored. Example:
            // canRead only gives mask 1. A readable and executable file has mask 3, and 3 & 1 ==
            // 1, so it passes.
            if ((fileAttrMask & attrMask) == attrMask) { // check possible file's attributes
              // The canonical form resolves the ".." segments added above. It can throw
              // IOException, which findFile turns into a logged null.
              return file.getCanonicalFile();
            }
          }
        }
      }
      return null; // file not found
    }
    return null;
  }

  /**
   * Shrink the given file name keeping the latest N parts
   * 
   * @param path
   *          A path to shrink out
   * @param partsToKeep
   *          The amount of trailing parts (right to left) to keep
   * @return Same path with all but {@code #partsToKeep} left parts shrunk out
   */
  public static String shrinkPath(String path, int partsToKeep) {
    String result = "";
    String[] parts = path.replace('\\', '/').split("/");
    // Backslashes are first turned into slashes, so "a\b/c/d" kept to 2 parts gives "c/d". A
    // partsToKeep of zero or less gives "".
    int bottom = Math.max(parts.length - partsToKeep, 0);
    for (int i = parts.length - 1; i >= bottom; i--) {
      if (result.isEmpty()) {
        result = parts[i];
      } else {
        result = parts[i] + "/" + result;
      }
    }
    return result;
  }
  
  /**
   * Calls {@link #touchExistingFile(String, boolean)} with quiet=false.
   */
  public static boolean touchExistingFile(String fileName) {
    return touchExistingFile(fileName, false);
  }
  
  /**
   * Wrapper to Apache Common's {@link FileUtils#touch(File)} with custom error handling.
   * 
   * @param fileName
   *          Path to the file to touch.
   * @param quiet
   *          Don't log an exception.
   * @return <b>true</b> if the given file exists and writable and was successfully touched,<br>
   *           <b>false</b> otherwise.
   */
  public static boolean touchExistingFile(String fileName, boolean quiet) {
    File file = new File(fileName);
    // FileUtils.touch would create a missing file. This check limits touching to files that
    // already exist and are writable.
    if (file.exists() && file.canWrite()) {
      try {
        FileUtils.touch(file);
        return true;
      } catch (Exception e) {
        if (!quiet) {
          logger.error("Error touching: "+file, e);
        }
      }
    }
    return false;
  }

  /**
   * @see FileUtil#deleteOldestFiles(File, String, long, long, DeleteListener)
   */
  public static FileDeletionResult deleteOldestFiles(File baseDir, final String fileSuffix, final long targetMaxDirSize) {
    return deleteOldestFiles(baseDir, fileSuffix, targetMaxDirSize, 0);
  }
  
  /**
   * @see FileUtil#deleteOldestFiles(File, String, long, long, DeleteListener)
   */
  public static FileDeletionResult deleteOldestFiles(File baseDir, final String fileSuffix, final long targetMaxDirSize, DeleteListener listener) {
    return deleteOldestFiles(baseDir, fileSuffix, targetMaxDirSize, 0, listener);
  }

  /**
   * @see FileUtil#deleteOldestFiles(File, String, long, long, DeleteListener)
   */
  public static FileDeletionResult deleteOldestFiles(File baseDir, final String fileSuffix, final long targetMaxDirSize, final long nextWriteSize) {
    return deleteOldestFiles(baseDir, fileSuffix, targetMaxDirSize, nextWriteSize, DeleteListener.NOP);
  }
  
  /**
   * Delete the oldest files in a folder until target max size is achieved.
   * 
   * @param baseDir
   *          Folder containing the files to be deleted (if directory doesnt exists it's ignored).
   * @param fileSuffix
   *          Files to delete must contains a specific file extension (null means no
   *          file-ext filter)
   * @param targetMaxDirSize
   *          The max size desired for the folder.
   *          <p>
   *          <b>NOTE:</b> <em>the target size may not be achieved
   *          if the initial size of the folder take it beyond it.</em>
   * @param nextWriteSize
   *          Size expected to be written next, added to the folder size.
   * @param listener
   *          Callback listener.
   * @return A function result object with full deletion details.
   */
  public static FileDeletionResult deleteOldestFiles(File baseDir, final String fileSuffix, final long targetMaxDirSize, final long nextWriteSize, DeleteListener listener) {
    if (!baseDir.isDirectory()) {
      // A missing folder counts as achieved, since nothing is there. A path that exists but is not
      // a directory counts as not achieved. Every counter is zero either way, and nextWriteSize is
      // ignored.
      return new FileDeletionResult(!baseDir.exists(), 0, 0, 0, 0, 0, 0);
    }
    // start with the space needed for the next write
    long expectedDirSize = nextWriteSize;
    final FileFilter filter;
    if (fileSuffix != null) { 
      filter = new SuffixFileFilter(fileSuffix);
    } else {
      filter = TrueFileFilter.getInstance();
    }
    File[] files = baseDir.listFiles(filter);
    int totalCount = 0;
    int deletedCount = 0;
    int failedCount = 0;
    long totalSize = 0;
    long deletedSize = 0;
    long failedSize = 0;
    if (files != null) {
      // sort files by last modified date (newest first)
      List<File> sortedFiles = Lists.newArrayList(files);
      // Sorting newest first lets the most recent files claim the size budget before older ones.
      Collections.sort(sortedFiles, LastModifiedComparator.getInstance());
      // delete the older files once the target size is exceeded
      for (File file : sortedFiles) {
        long fileSize = file.length();
        totalCount++;
        totalSize += fileSize;
        expectedDirSize += fileSize;
        // Files are visited newest first, with each size added to a running total. A file is
        // deleted when adding it pushes the total past the target, and its size is then taken back
        // out. So an older, smaller file can still fit and be kept. Example: target 100,
        // nextWriteSize 20, sizes 50, 40, 30 from newest to oldest. The running total goes 70,
        // then 110 (the 40 is deleted, back to 70), then 100 (the 30 is kept).
        if (expectedDirSize > targetMaxDirSize && listener.deletingFile(file)) {
          if (FileUtils.deleteQuietly(file)) {
            // file deleted ok
            deletedCount++;
            deletedSize += fileSize;
            expectedDirSize -= fileSize;
            listener.fileDeleted(file);
            logger.info("Deleted {} ({} bytes).", file.getName(), fileSize);
          } else {
            failedCount++;
            // A file that could not be deleted keeps its size in expectedDirSize. A file vetoed by
            // the listener is handled the same way, so both make the target harder to reach.
            failedSize += fileSize;
            logger.error("Unable to delete {} ({} bytes).", file.getName(), fileSize);
          }
        }
      }
    }
    // The target counts as achieved only when the expected size is strictly below it. In the
    // example above the total ends at exactly 100, so the result is false.
    return new FileDeletionResult((expectedDirSize < targetMaxDirSize), totalCount, deletedCount, failedCount, totalSize, deletedSize, failedSize);
  }
  
  /**
   * deletingFile returning false keeps the file. fileDeleted is called only after a successful
   * delete. NOP approves every file.
   */
  public interface DeleteListener {

    // nop implementation
    static final DeleteListener NOP = new DeleteListener() {
      @Override
      public boolean deletingFile(File file) {
        return true;
      }
      @Override
      public void fileDeleted(File file) {}
    };
    
    boolean deletingFile(File file);
    
    void fileDeleted(File file);

  }

  /**
   * Holds deletion result details.
   */
  public static class FileDeletionResult {

    private final boolean targetSizeAchieved;
    private final int totalCount;
    private final int deletedCount;
    private final int failedCount;
    private final long totalSize;
    private final long deletedSize;
    private final long failedSize;

    /**
     * Constructor.
     */
    protected FileDeletionResult(boolean targetSizeAchieved, int totalCount,
        int deletedCount, int failedCount, long totalSize, long deletedSize,
        long failedSize) {
      this.targetSizeAchieved = targetSizeAchieved;
      this.totalCount = totalCount;
      this.deletedCount = deletedCount;
      this.failedCount = failedCount;
      this.totalSize = totalSize;
      this.deletedSize = deletedSize;
      this.failedSize = failedSize;
    }

    /**
     * @return The state-flag indicating the final status of scoped files size, <b>true</b> if the
     *         target max size was achieved.<br>
     *         In any other case returns <b>false</b>.
     */
    public boolean isTargetSizeAchieved() {
      return targetSizeAchieved;
    }

    @Override
    public String toString() {
      // The labels follow the field order: achieved flag, the counts for total, deleted and
      // failed, then the sizes for total, deleted and failed.
      return String.format(
          "[FDR: A %s / TC %d, DC %d, FC %d / TS %d, DS %d, FS %d]",
          Boolean.toString(targetSizeAchieved),
          totalCount, deletedCount, failedCount,
          totalSize, deletedSize, failedSize);
    }

  }

  /**
   * Finds the oldest file in folder (baseDir) with a given file suffix.
   *
   * @see LastModifiedComparator
   */
  public static File getOldestFile(File baseDir, String fileSuffix) {
    List<File> allFiles = listFilesWithSuffix(baseDir, fileSuffix);
    if (allFiles.isEmpty()) {
      return null;
    }
    List<File> sortedFiles = Lists.newArrayList(allFiles);
    Collections.sort(sortedFiles, LastModifiedComparator.getInstance());
    // The comparator sorts newest first, so the last element is the oldest file.
    return sortedFiles.get(sortedFiles.size() - 1);
  }

  /**
   * List all files in a folder (baseDir) with a given file suffix.
   */
  public static List<File> listFilesWithSuffix(File baseDir, String fileSuffix) {
    if (!baseDir.isDirectory()) {
      return Collections.emptyList();
    }
    File[] filesArr = baseDir.listFiles(new SuffixFileFilter(fileSuffix));
    if (filesArr == null) {
      return Collections.emptyList();
    }
    // The list is backed by the array and is fixed-size, and the empty list is immutable. Callers
    // cannot add to either.
    return Arrays.asList(filesArr);
  }

  /**
   * List all files in a folder (baseDir) with a given file prefix.
   */
  public static List<File> listFilesWithPrefix(File baseDir, String filePrefix) {
    if (!baseDir.isDirectory()) {
      return Collections.emptyList();
    }
    File[] filesArr = baseDir.listFiles(new PrefixFileFilter(filePrefix));
    if (filesArr == null) {
      return Collections.emptyList();
    }
    return Arrays.asList(filesArr);
  }

  /**
   * Checks whether a file was modified within the last 'duration' time units.
   */
  public static boolean modifiedRecently(File file, int duration, TimeUnit unit) {
    if (!file.exists()) {
      return false;
    }

    // Example: now = 1,000,000 ms and 5 minutes gives a cutoff of 700,000 ms. The file must have
    // been modified strictly after that.
    long millisBeforeNow = DateUtil.nowMillis() - unit.toMillis(duration);
    return (file.lastModified() > millisBeforeNow);
  }

  /**
   * Gets the folder with the given path string or, if not exists, creates a new empty one.
   * <p>
   * <b>Note:</b> <em>if it's a file</em> illegal state exception is thrown.
   * 
   * @param path
   *          The path to a existing or new folder.
   * @return The folder object instance.
   */
  public static File getOrCreateFolder(String path) {
    File folder = new File(path);
    if (folder.exists()) {
      if (!folder.isDirectory()) {
        throw new IllegalStateException(path + " is not a directory");
      }
    } else {
      // The result of mkdirs is not checked, so callers that need the folder must confirm it
      // exists.
      folder.mkdirs();
    }
    return folder;
  }

  /**
   * Calculate de amount of files in a directory and its subdirectories (with muti-level depth).
   * 
   * @param baseDir
   *          The base directory.
   * @return The total amount of files.
   */
  public static long countFiles(File baseDir) {
    int count = 0;
    // baseDir and every subdirectory must be listable, because listFiles returns null otherwise.
    // Directories themselves are not counted.
    for (File file : baseDir.listFiles()) {
      if (file.isDirectory()) {
        count += countFiles(file);
      } else {
        count++;
      }
    }
    return count;
  }

  /**
   * Counts the entries directly inside a directory, without recursion.
   * 
   * @param dir
   *          The base directory.
   * @return The amount of entries, or -1 if dir is null or cannot be listed.
   */
  public static int countFilesSafe(File dir) {
    if (dir == null) {
      return -1;
    }
    File[] files = dir.listFiles();
    if (files == null) {
      return -1;
    }
    // Subdirectories are counted as entries too.
    return files.length;
  }

  /**
   * Converts a File to relative path given a root folder.
   * @see #relativize(String, String)
   */
  public static String relativize(File root, File path) {
    return relativize(root.getAbsolutePath(), path.getAbsolutePath());
  }

  public static String relativize(String root, String path) {
    if (root == null || path == null) {
      return path;
    }
    // Matching is by characters, not path segments. The remainder keeps its leading separator, so
    // root "/data" with path "/data/x" gives "/x".
    if (path.startsWith(root)) {
      return path.substring(root.length());
    }
    return path;
  }

  /**
   * Calculates the total size of files inside the given directory (one level).
   * <p>
   * <b>NOTE:</b> <em>this iterator differs from Apache Commons IO FileUtil sizeOfDirectory, because
   * it does <u>NOT</u> make recursive calculation for <u>sub-directories</u>. Also, it is intended
   * to be fail safe, so it won't throw any exception, it will catch and log them, and return a zero
   * value (0) as result, for convenience.</em>
   * </p>
   * <p>
   * For more accurate sizes calculation use {@link FileUtils#sizeOfDirectory(File)} instead.</p>
   * 
   * @param directory
   *          The directory to inspect.
   * @return The total computed size, or zero if it's not a directory or is empty.
   */
  public static long simpleDirectorySize(File directory) {
    if (directory == null) {
      return 0;
    }
    try {
      if (!directory.isDirectory()) {
        return 0;
      }
      File[] files = directory.listFiles(); // avoid recursive strategy (stack overflow error)
      if ((files == null) || (files.length == 0)) {
        return 0;
      }
      long totalSize = 0;
      for (File file : files) {
        // A failure on a single entry is skipped, so it does not reset the whole total to 0.
        try {
          totalSize += file.length();
        } catch (Exception e) {}
      }
      return totalSize;
    } catch (Exception e) {
      logger.error("Failure to calc size of {}.", directory, e);
      return 0;
    }
  }

  /**
   * Moves folder src renaming it to dst location specified.
   * 
   * @param src
   *          The source folder to be moved.
   * @param dst
   *          The destination folder as target of the renaming.
   * @return <b>true</b> if the folder was renamed and dst is a directory, <b>false</b>
   *         otherwise.
   */
  public static boolean moveFolder(File src, File dst) {
    // renameTo behaviour depends on the platform. The extra check rejects a rename that did not
    // leave a directory at dst.
    return src.renameTo(dst) && dst.isDirectory();
  }

  /**
   * Moves file src to destination dst using {@link FileUtils#moveFile(File,
   * File)} method with error handling.
   * <p>
   * Wraps possible null-pointer and io exceptions thrown by the moving
   * operation.
   * </p>
   * 
   * @param src
   *          Source file
   * @param dest
   *          New destination path (full path)
   * @return true if file was successfully moved, <br>
   *         false otherwise.
   */
  public static boolean safeMoveFile(File src, File dest) {
    try {
      // Commons IO refuses an existing destination, which here yields false. Only the message is
      // logged, not the stack trace.
      FileUtils.moveFile(src, dest);
      return true;
    } catch (Exception e) {
      logger.error("Failure to move file from " + src.getPath() + " to "
          + dest.getPath() + ", " + e.toString());
      return false;
    }
  }

  /**
   * @return A string with all files relative to directory on a single line, or null if directory is
   *         unreadable, not a directory, or null
   */
  public static String directoryTreeSingleLine(File directory, int limit) {
    if (directory == null) {
      return null ;
    }
    if (!directory.isDirectory()) {
      logger.info("Can't print directory tree, {} is not a directory", directory);
      return null ;
    }
    if (!directory.canRead()) {
      logger.info("Can't print directory tree, Unable to read {} ", directory);
      return null ;
    }
    StringBuilder result = new StringBuilder();
    Stack<File> dirs = new Stack<File>();
    dirs.push(directory);
    int counter = 0 ;
    result.append("{");
    result.append(directory);
    result.append("} -> ");
    while (!dirs.isEmpty()) {
      File currentDirectory = dirs.pop();
      File[] files = currentDirectory.listFiles();
      if (files == null) {
        continue; // unreadable subdirectory
      }
      for (File file : files) {
        // The counter includes directories, which are never printed. Entries are taken while the
        // counter is 0..limit, so limit + 1 entries are processed before the marker. With limit 2,
        // the fourth entry triggers it.
        if (counter++ > limit) {
          result.append("{limit reached: ");
          result.append(limit);
          result.append("}");
          return result.toString();
        }
        if (file.isDirectory()) {
          dirs.push(file);
        } else {
          if (!file.canRead()) {
            result.append("{*");
          } else {
            result.append("{");
          }
          // Paths are relative to the top directory and keep their leading separator. A "{*"
          // prefix marks an unreadable file.
          result.append(relativize(directory, file));
          result.append("} ");
        }
      }
    }
    return result.toString();
  }

  /**
   * File filter matching file with a specific prefix.
   */
  public static class PrefixFileFilter implements FileFilter {

    private final String prefix;

    /**
     * Constructor.
     * 
     * @param prefix
     *          Prefix to filter on.
     */
    public PrefixFileFilter(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
      // Like the other filters here, directories and unreadable files are rejected.
      return file.canRead() && !file.isDirectory() && file.getName().startsWith(prefix);
    }

    @Override
    public String toString() {
      return prefix + "*";
    }

  }

  /**
   * File filter matching files with a specific suffix.
   */
  public static class SuffixFileFilter implements FileFilter {

    private final String suffix;

    /**
     * Constructor.
     * 
     * @param suffix
     *          Suffix to filter on.
     */
    public SuffixFileFilter(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public boolean accept(File file) {
      return file.canRead() && !file.isDirectory() && file.getName().endsWith(suffix);
    }

    @Override
    public String toString() {
      return "*" + suffix;
    }

  }

  public static class PrefixSuffixFileFilter implements FileFilter {

    private final String prefix;
    private final String suffix;
    private final FileFilter internalFilter;

    public PrefixSuffixFileFilter(String prefix, String suffix) {
      this.prefix = prefix;
      this.suffix = suffix;
      this.internalFilter = new AndFileFilter(new PrefixFileFilter(prefix), new SuffixFileFilter(suffix));
    }

    @Override
    public boolean accept(File file) {
      return internalFilter.accept(file);
    }

    @Override
    public String toString() {
      return prefix + "*" + suffix;
    }

  }

  public static class AndFileFilter implements FileFilter {

    private final FileFilter[] filters;

    public AndFileFilter(FileFilter... filters) {
      this.filters = filters;
    }

    @Override
    public boolean accept(File file) {
      // The check stops at the first filter that rejects. With no filters, every file is accepted.
      for (FileFilter filter : filters) {
        if (!filter.accept(file)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      return Arrays.toString(filters);
    }

  }

  private static class TrueFileFilter implements FileFilter {

    private static final FileFilter instance = new TrueFileFilter();

    protected static FileFilter getInstance() {
      return instance;
    }

    @Override
    public boolean accept(File file) {
      // Despite the name, directories and unreadable files are still rejected.
      return file.canRead() && !file.isDirectory();
    }

    @Override
    public String toString() {
      return "all files";
    }

  }

  /**
   * Orders files by last modification date, newest first.
   */
  private static class LastModifiedComparator implements Comparator<File> {

    private static final Comparator<File> instance = new LastModifiedComparator();

    protected static Comparator<File> getInstance() {
      return instance;
    }

    @Override
    public int compare(File o1, File o2) {
      long date1 = o1.lastModified();
      long date2 = o2.lastModified();
      // Comparing values directly avoids the overflow that casting a long difference to int could
      // cause. Missing files report 0 and so sort last, as the oldest.
      if (date1 < date2) {
        return 1;
      } else if (date1 > date2) {
        return -1;
      } else {
        return 0;
      }
    }
  }

}
