/*
 * Sets and reads the slf4j MDC keys job, index, identifier and identifier-file for the calling
 * thread. Job indexes come from per-job counters shared by all threads. The class also holds a
 * static S3 upload flag, copies or replaces the whole MDC map, and turns the logback configuration
 * property into a JVM argument.
 */
package com.welbezo.common.util.log;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.welbezo.common.util.OSUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;

@SuppressWarnings("SameParameterValue")
public class LogUtil {
  private static final String LOGBACK_CONFIG_PROPERTY = "logback.configurationFile";
  /**
   * Per-job counters; the map is guarded by synchronizing on itself, and the counters are atomic,
   * so increments happen outside the lock.
   */
  private static final Map<String, AtomicInteger> indexesForJobs = Maps.newHashMap();
  private static boolean shouldUploadToS3;

  public static boolean shouldUploadToS3() {
    return shouldUploadToS3;
  }

  public static void setShouldUploadToS3(boolean shouldUploadToS3) {
    LogUtil.shouldUploadToS3 = shouldUploadToS3;
  }

  /**
   * Sets the job to null but leaves any earlier index in place.
   */
  public static void clearLoggerJob() {
    LogUtil.setLoggerJob(null, false);
  }

  public static void setLoggerJob(String job) {
    setLoggerJob(job, true);
  }

  /**
   * With changeIndex, each call raises the job's counter: the first call for "sync" sets index "1"
   * and the next sets "2". Without it, only the job changes. A null job is an allowed key in this
   * HashMap.
   */
  public static void setLoggerJob(String job, boolean changeIndex) {
    if (changeIndex) {
      AtomicInteger counter;
      synchronized (indexesForJobs) {
        if (!indexesForJobs.containsKey(job)) {
          counter = new AtomicInteger(0);
          indexesForJobs.put(job, counter);
        } else {
          counter = indexesForJobs.get(job);
        }
      }
      int index = counter.incrementAndGet();
      setLoggerJobAndIndex(job, Integer.toString(index));
    } else {
      MDC.put("job", job);
    }
  }

  public static void setLoggerJobAndIndex(String job, String index) {
    MDC.put("job", job);
    MDC.put("index", index);
  }

  public static void clearLoggerIdentifier() {
    setLoggerIdentifier(null);
  }

  public static void setLoggerIdentifier(String identifier) {
    MDC.put("identifier", identifier);
    MDC.put("identifier-file", generateIdentifierFileKey(identifier));
  }
  
  /**
   * Returns null for null, empty or the literal "null". Otherwise the first two characters of the
   * safe name become the folder: if the safe name is abcdef, the key is ab/abcdef where the
   * separator is /; a safe name of two characters or fewer is used as its own folder.
   */
  public static String generateIdentifierFileKey(String identifier) {
    if (Strings.isNullOrEmpty(identifier) || identifier.equals("null")) {
      return null;
    }
    String safeIdentifier = OSUtil.toSafeFileName(identifier);
    String identifierFolder = safeIdentifier.length() > 2 ? safeIdentifier.substring(0, 2) : safeIdentifier;
    return identifierFolder + File.separator + safeIdentifier;
  }

  /**
   * This replaces the whole map; a copy taken earlier from getContext can be passed here to
   * restore it.
   */
  public static void setContext(Map<String, String> context) {
    MDC.setContextMap(context);
  }

  public static Map<String, String> getContext() {
    return MDC.getCopyOfContextMap();
  }

  /**
   * Returns "" when the property is unset or empty, otherwise -Dlogback.configurationFile=
   * followed by its value.
   */
  public static String getLogbackFileLocationJvmArgs() {
    String locationsFromJavaProperties = System.getProperty(LOGBACK_CONFIG_PROPERTY);

    if (Strings.isNullOrEmpty(locationsFromJavaProperties)) {
      return "";
    } else {
      return "-D" + LOGBACK_CONFIG_PROPERTY + "=" + locationsFromJavaProperties;
    }
  }

  public static String getIdentifier() {
    return MDC.get("identifier");
  }

  public static String getJob() {
    return MDC.get("job");
  }

  public static String getIndex() {
    return MDC.get("index");
  }

}
