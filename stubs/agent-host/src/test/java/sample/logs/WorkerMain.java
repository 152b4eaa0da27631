package sample.logs;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/** Logs an error with its exception through log4j 1 on a thread of its own, which ends before main does. */
public class WorkerMain {
  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    Thread worker = new Thread(() -> Logger.getLogger("sample.worker").error("failed", new IllegalStateException("bad input")));
    worker.start();
    worker.join();
    System.out.println("done");
  }
}
