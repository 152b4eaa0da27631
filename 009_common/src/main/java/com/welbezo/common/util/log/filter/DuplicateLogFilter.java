package com.welbezo.common.util.log.filter;

import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.log.LogUtil;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Wrapper class of slf4j's {@link Logger} with a filter for duplicate lines
 */
public class DuplicateLogFilter {
  private final Logger logger;
  private final int filterPeriodMillis;
  private final ConcurrentMap<Long, FilterInfo> messagesMap = new ConcurrentHashMap<>();

  public DuplicateLogFilter(Logger logger, int filterPeriodMillis) {
    this.logger = logger;
    this.filterPeriodMillis = filterPeriodMillis;
  }

  /**
   * Decides whether this occurrence is the first in its window. A window starts when a key is
   * first seen and lasts filterPeriodMillis; repeats inside it are only counted, and the first
   * occurrence after it logs with the count. With 10000 ms: logged at 0 s, three repeats by 9 s,
   * then at 12 s it logs "msg [Filtered 3 times]".
   */
  private ShouldLogResult shouldLog(String message) {
    // Key on the message hash, combined with the current identifier when one is set
    long key = UniversalHasher.hash(message);
    // The template, not the formatted text, is hashed, so calls differing only in params count as
    // duplicates. Mixing in the identifier keeps each identifier's repeats apart.
    String identifier = LogUtil.getIdentifier();
    if (identifier != null) {
      key = UniversalHasher.hash(UniversalHasher.hash(identifier), key);
    }

    boolean isNew;
    int filteredTimes = 0;
    // Entries are never removed; an expired one is replaced on its key's next use.
    FilterInfo filterInfo = messagesMap.get(key);
    if (filterInfo == null) {
      // No previous info, create a new value
      filterInfo = new FilterInfo();
      // putIfAbsent here and replace below settle races so that one thread wins and logs while the
      // others count.
      FilterInfo existing = messagesMap.putIfAbsent(key, filterInfo);
      if (existing != null) {
        // This means someone else just put the value in the map,
        // so we should increment that one
        filterInfo = existing;
        isNew = false;
      } else {
        // We just created the new entry
        isNew = true;
      }
    } else if (filterInfo.isExpired(filterPeriodMillis)) {
      // The existing value is expired, we're creating a new one
      FilterInfo newFilterInfo = new FilterInfo();
      if (messagesMap.replace(key, filterInfo, newFilterInfo)) {
        // We replaced the value, so reset the counter
        filteredTimes = filterInfo.getFilteredTimes();
        filterInfo = newFilterInfo;
        isNew = true;
      } else {
        // Someone else replaced this value, so just increment that one
        filterInfo = messagesMap.get(key);
        isNew = false;
      }
    } else {
      isNew = false;
    }

    // Increment the counter only if we are not logging now
    if (!isNew) {
      filterInfo.increment();
    }

    return new ShouldLogResult(isNew, filteredTimes);
  }

  public void error(String message, Object... params) {
    // The level check comes first so disabled levels neither log nor consume counts.
    if (!logger.isErrorEnabled()) {
      return;
    }
    ShouldLogResult result = shouldLog(message);
    if (result.shouldLog()) {
      logger.error(result.getMessage(message), params);
    }
  }

  public void error(String message, Throwable t) {
    if (!logger.isErrorEnabled()) {
      return;
    }
    ShouldLogResult result = shouldLog(message);
    if (result.shouldLog()) {
      logger.error(result.getMessage(message), t);
    }
  }

  public void warn(String message, Object... params) {
    if (!logger.isWarnEnabled()) {
      return;
    }
    ShouldLogResult result = shouldLog(message);
    if (result.shouldLog()) {
      logger.warn(result.getMessage(message), params);
    }
  }

  public void info(String message, Object... params) {
    if (!logger.isInfoEnabled()) {
      return;
    }
    ShouldLogResult result = shouldLog(message);
    if (result.shouldLog()) {
      logger.info(result.getMessage(message), params);
    }
  }

  public void debug(String message, Object... params) {
    if (!logger.isDebugEnabled()) {
      return;
    }
    ShouldLogResult result = shouldLog(message);
    if (result.shouldLog()) {
      logger.debug(result.getMessage(message), params);
    }
  }

  static class FilterInfo {
    private final long firstSeenMillis;
    private final AtomicInteger filteredTimes;

    FilterInfo() {
      firstSeenMillis = System.currentTimeMillis();
      filteredTimes = new AtomicInteger(0);
    }

    public void increment() {
      filteredTimes.incrementAndGet();
    }

    public int getFilteredTimes() {
      return filteredTimes.get();
    }

    /**
     * Expires only once strictly more than expirationMillis have passed since the first sighting.
     */
    public boolean isExpired(long expirationMillis) {
      return firstSeenMillis + expirationMillis < System.currentTimeMillis();
    }
  }

  private class ShouldLogResult {
    private final boolean shouldLog;
    private final int filteredTimes;

    ShouldLogResult(boolean shouldLog, int filteredTimes) {
      this.shouldLog = shouldLog;
      this.filteredTimes = filteredTimes;
    }

    public String getMessage(String message) {
      if (filteredTimes == 0) {
        return message;
      } else {
        // The message is an argument, not the pattern, so its own {} placeholders and quotes reach
        // slf4j intact. MessageFormat formats the count by locale, e.g. 1234 as "1,234" in English
        // locales.
        return MessageFormat.format("{0} [Filtered {1} times]", message, filteredTimes);
      }
    }

    public boolean shouldLog() {
      return shouldLog;
    }
  }
}
