package sample.logs;

import ch.qos.logback.classic.util.LogbackMDCAdapter;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** Logs an error with its exception through slf4j to logback, with a value in the MDC. */
public class LogbackMain {
  public static void main(String[] args) throws Exception {
    MDC.put("user", "u1");
    LoggerFactory.getLogger("sample.logback").error("failed", new IllegalStateException("bad input"));
    MdcMark.print(LogbackMDCAdapter.class, MDC.getMDCAdapter(), "copyOnThreadLocal");
    System.out.println("done");
  }
}
