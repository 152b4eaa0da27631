/*
 * Static logging front end that forwards each batch of messages to a swappable LogSink at a
 * numeric level from 0 (debug) to 4 (fatal). Throwable arguments are expanded into one line per
 * stack-trace line, and all other arguments are joined into a single line that is logged after
 * them. The string constants give these methods' names, their varargs descriptor and the class's
 * slash-separated name, in the form bytecode uses.
 */
package com.welbezo.bugtale.agent;

import com.welbezo.bugtale.agent.instrument2.LogSink;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class LoggerUtil {
  public static final String INTERNAL_NAME =
      Type.getInternalName(LoggerUtil.class);
  public static final String DEBUG_METHOD = "debug";
  public static final String INFO_METHOD = "info";
  public static final String WARNING_METHOD = "warn";
  public static final String ERROR_METHOD = "error";
  public static final String FATAL_METHOD = "fatal";
  public static final String LOGGER_METHODS_DESC = "([Ljava/lang/Object;)V";
  /**
   * Volatile, so a sink installed by setLogger is seen by threads that are already logging.
   */
  private static volatile LogSink logger = new TakipiAgentLogger();

  public static void setLogger(LogSink logger) {
    LoggerUtil.logger = logger;
  }

  public static void debug(Object... messages) {
    log(0, false, messages);
  }

  public static void info(Object... messages) {
    log(1, false, messages);
  }

  public static void warn(Object... messages) {
    log(2, false, messages);
  }

  public static void error(Object... messages) {
    log(3, false, messages);
  }

  public static void fatal(Object... messages) {
    log(4, false, messages);
  }

  /**
   * Logs at the error level with the exception flag set; the other level methods always pass
   * false.
   */
  public static void logToService(Object... messages) {
    log(3, true, messages);
  }

  private static void log(int logLevel, boolean isException,
      Object[] messages) {
    try {
      ArrayList<String> logLines = new ArrayList<>();
      StringBuilder nonThrowableLine = null;

      for (Object message : messages) {
        if ((message instanceof Throwable)) {
          Throwable t = (Throwable) message;
          StringWriter stringWriter = new StringWriter();
          PrintWriter writer = new PrintWriter(stringWriter);
          t.printStackTrace(writer);
          String stackTraceLines = stringWriter.toString();
          // Splits on both LF and CRLF, so each stack frame becomes its own sink call.
          String[] lines = stackTraceLines.split("\\r?\\n");

          for (String logLine : lines) {
            logLines.add(logLine);
          }
        } else {
          if (nonThrowableLine == null) {
            nonThrowableLine = new StringBuilder();
          } else {
            nonThrowableLine.append(", ");
          }

          nonThrowableLine.append(message);
        }
      }

      // For example, error("a", ex, "b") logs ex's trace lines first, then "a, b".
      if (nonThrowableLine != null) {
        logLines.add(nonThrowableLine.toString());
      }

      for (String logLine : logLines) {
        logger.log(logLevel, logLine, isException);
      }
    } catch (Exception ex) {
      // A failure while formatting or writing is reported once at the error level; if that report
      // also fails it is dropped, so exceptions from logging do not reach the caller.
      try {
        logger.log(3,
            "LoggerUtil: Cannot write to log (ironic, isn't it?): " + ex
                .getMessage(), isException);
      } catch (Exception ignored) {
      }
    }
  }
}
