/*
 * Reports facts about the host: the working directory, the host name and the Java runtime version.
 * On Windows, paths are lowercased so they compare without regard to case. Failures are logged to
 * the service and become null, or -1 for the major version. The host name is resolved on first
 * request and kept in a static field while it is non-null.
 */
package com.welbezo.bugtale.agent;

import java.io.File;
import java.net.InetAddress;

public class PlatformUtil {
  /**
   * Any os.name containing "win", in any letter case, counts as Windows.
   */
  private static final boolean IS_WINDOWS =
      System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
  private static String hostName = null;

  public static String toCanonicalOSLocation(String directory) {
    return IS_WINDOWS ? directory.toLowerCase() : directory;
  }

  public static String getWorkingDirectory() {
    String workingDirPath = System.getProperty("user.dir");
    File workingDir = new File(workingDirPath);
    String canonicalPath = null;

    try {
      canonicalPath = workingDir.getCanonicalPath();
      return toCanonicalOSLocation(canonicalPath);
    } catch (Exception ex) {
      LoggerUtil.logToService(
          "PlatformUtil: Unable to retrieve working directory", ex);
      return null;
    }
  }

  public static String getHostName() {
    if (hostName == null) {
      hostName = StringUtil.safeString(resolveHostName());
    }

    return hostName;
  }

  private static String resolveHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception ex) {
      LoggerUtil
          .logToService("PlatformUtil: unable to initialize hostname", ex);
    }

    return null;
  }

  public static String getJREVersion() {
    return System.getProperty("java.version");
  }

  /**
   * For example, "1.8.0_292" skips "1." and stops at the next dot, giving 8; "11.0.2" gives 11,
   * "17-ea" gives 17 and "21+35" gives 21.
   */
  public static int getJREMajorVersion() {
    String ver = getJREVersion();
    String delimiters;
    int begin;

    if (ver.startsWith("1.")) {
      begin = 2;
      delimiters = ".";
    } else {
      begin = 0;
      delimiters = ".-+";
    }

    int end = ver.length();

    for (char delimiter : delimiters.toCharArray()) {
      int pos = ver.indexOf(delimiter, begin);

      if ((pos >= 0) && (pos < end)) {
        end = pos;
      }
    }

    String value = ver.substring(begin, end);

    // An empty or non-numeric segment yields -1.
    if (value.isEmpty()) {
      return -1;
    }

    try {
      return Integer.parseInt(value);
    } catch (Exception ex) {
      return -1;
    }
  }
}
