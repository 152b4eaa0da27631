/*
 * Logback filter that, once started, leaves ERROR events neutral and denies every other level. Its
 * kept set does not overlap StdoutFilter's DEBUG, INFO and WARN, and neither keeps TRACE.
 */
package com.welbezo.common.util.log.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Arrays;
import java.util.List;

public class StderrFilter extends Filter<ILoggingEvent> {
  /**
   * Checked with List.contains; add a level here to send it to this output as well.
   */
  private static final List<Level> eventsToKeep = Arrays.asList(Level.ERROR);

  @Override
  public FilterReply decide(ILoggingEvent event) {
    if (!isStarted()) {
      return FilterReply.NEUTRAL;
    } else {
      LoggingEvent loggingEvent = (LoggingEvent) event;

      if (eventsToKeep.contains(loggingEvent.getLevel())) {
        return FilterReply.NEUTRAL;
      } else {
        return FilterReply.DENY;
      }
    }
  }
}
