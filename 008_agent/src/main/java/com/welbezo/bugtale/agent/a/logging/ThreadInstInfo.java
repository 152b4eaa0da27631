/*
 * Thread-local that lazily gives each thread a fresh InstInfo, including after remove().
 */
package com.welbezo.bugtale.agent.a.logging;

final class ThreadInstInfo
  extends ThreadLocal
{
  private static InstInfo createInstInfo()
  {
    return new InstInfo();
  }
  
  @Override
  protected final Object initialValue()
  {
    return createInstInfo();
  }
}
