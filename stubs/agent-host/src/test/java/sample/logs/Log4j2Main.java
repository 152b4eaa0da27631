package sample.logs;

import org.apache.logging.log4j.LogManager;

/** Logs an error with its exception through log4j 2 (log4j-core's default console configuration). */
public class Log4j2Main {
  public static void main(String[] args) {
    LogManager.getLogger("sample.log4j2").error("failed", new IllegalStateException("bad input"));
    System.out.println("done");
  }
}
