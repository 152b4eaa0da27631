/*
 * Logback filter that denies TRACE events and stays neutral on the rest, so later filters decide;
 * before it is started it stays neutral on everything.
 */
package com.welbezo.common.util.log.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class DefaultFilter extends Filter<ILoggingEvent> {
  @Override
  public FilterReply decide(ILoggingEvent event) {
    if (!isStarted()) {
      return FilterReply.NEUTRAL;
    } else {
      // An event of another ILoggingEvent type throws ClassCastException here.
      LoggingEvent loggingEvent = (LoggingEvent) event;

      if (loggingEvent.getLevel() == Level.TRACE)
        return FilterReply.DENY;
      else
        return FilterReply.NEUTRAL;
    }
  }
}
