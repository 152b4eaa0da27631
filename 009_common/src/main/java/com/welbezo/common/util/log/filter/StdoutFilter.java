/*
 * Logback filter that, once started, stays neutral on DEBUG, INFO and WARN and denies ERROR, TRACE
 * and anything else. Loggers whose names start with the push prefix get only WARN through.
 */
package com.welbezo.common.util.log.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Arrays;
import java.util.List;

public class StdoutFilter extends Filter<ILoggingEvent> {
  private static final List<Level> eventsToKeep = Arrays.asList(Level.DEBUG, Level.INFO, Level.WARN);

  @Override
  public FilterReply decide(ILoggingEvent event) {
    if (!isStarted()) {
      return FilterReply.NEUTRAL;
    } else {
      LoggingEvent loggingEvent = (LoggingEvent) event;

      if (eventsToKeep.contains(loggingEvent.getLevel())) {
        // This is a plain prefix match, so child loggers match too: a DEBUG event from
        // ...push.Sender is denied and a WARN one passes.
        if (loggingEvent.getLoggerName().startsWith("com.welbezo.bugtale.server.common.push")) {
          if (loggingEvent.getLevel() == Level.WARN) {
            return FilterReply.NEUTRAL;
          } else {
            return FilterReply.DENY;
          }
        }
        
        return FilterReply.NEUTRAL;
        
      } else {
        return FilterReply.DENY;
      }
    }
  }
}
