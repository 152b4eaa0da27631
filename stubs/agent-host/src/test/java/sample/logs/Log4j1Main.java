package sample.logs;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import java.lang.reflect.Field;

/** Logs an error with its exception through log4j 1, with a value in the MDC. */
public class Log4j1Main {
  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    MDC.put("user", "u1");
    Logger.getLogger("sample.log4j1").error("failed", new IllegalStateException("bad input"));
    Field mdc = MDC.class.getDeclaredField("mdc");
    mdc.setAccessible(true);
    MdcMark.print(MDC.class, mdc.get(null), "tlm");
    System.out.println("done");
  }
}
