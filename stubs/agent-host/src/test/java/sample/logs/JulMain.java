package sample.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs an error with its exception through java.util.logging. */
public class JulMain {
  public static void main(String[] args) {
    Logger.getLogger("sample.jul").log(Level.SEVERE, "failed", new IllegalStateException("bad input"));
    System.out.println("done");
  }
}
