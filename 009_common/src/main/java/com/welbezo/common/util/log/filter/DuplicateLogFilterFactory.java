/*
 * Builds a new DuplicateLogFilter on each call, each with its own duplicate map, so callers who
 * want shared filtering must keep one instance.
 */
package com.welbezo.common.util.log.filter;

import org.slf4j.Logger;

public class DuplicateLogFilterFactory {
  public static DuplicateLogFilter getLogger(Logger logger, int filterPeriodMillis) {
    return new DuplicateLogFilter(logger, filterPeriodMillis);
  }

  public static DuplicateLogFilter getLogger(Logger logger) {
    return new DuplicateLogFilter(logger, 1000 * 10); // filter for 10 seconds by default
  }
}
