package sample.logs;

import org.jboss.logging.Logger;

/** Logs an error with its exception through jboss-logging (to java.util.logging, with no log manager of its own). */
public class JBossMain {
  public static void main(String[] args) {
    Logger.getLogger("sample.jboss").error("failed", new IllegalStateException("bad input"));
    System.out.println("done");
  }
}
