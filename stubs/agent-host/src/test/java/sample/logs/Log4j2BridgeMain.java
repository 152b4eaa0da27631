package sample.logs;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.ExtendedLogger;

/** Logs an error with its exception to log4j 2 as a bridge (slf4j, commons-logging) does: ExtendedLogger.logMessage. */
public class Log4j2BridgeMain {
  public static void main(String[] args) {
    ((ExtendedLogger) LogManager.getLogger("sample.log4j2")).logMessage(Log4j2BridgeMain.class.getName(), Level.ERROR, null,
        new SimpleMessage("failed"), new IllegalStateException("bad input"));
    System.out.println("done");
  }
}
