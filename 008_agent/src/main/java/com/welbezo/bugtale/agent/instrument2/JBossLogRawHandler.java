package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Routes the rewritten call site back to the owning advice, which also supplies the level, message
 * and thrown accessors.
 */
public final class JBossLogRawHandler
  implements CallSiteRewriter
{
  private JBossLogRawAdvice owner;
  
  protected JBossLogRawHandler(JBossLogRawAdvice owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final int emitEnter(int count, MethodVisitor mv, String methodName, String methodDesc)
  {
    return owner.writeLogCapture(mv, count, owner);
  }
  
  @Override
  public final int emitExit(int count, MethodVisitor mv, boolean isExceptional)
  {
    return JBossLogRawAdvice.writeExit(mv, count);
  }
}
