package com.welbezo.bugtale.agent.runtime.tvm;

/**
 * Stack data of a throwable. TT rewrites this class with ThrowableHandlerRewriter when it loads;
 * as written here, the data is the throwable's stack trace.
 */
public class SDU {
  public static Object gSD(Throwable exception) {
    return exception.getStackTrace();
  }
}
