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
  
  protected JBossLogRawHandler(JBossLogRawAdvice paramJBossLogRawAdvice)
  {
    owner = paramJBossLogRawAdvice;
  }
  
  @Override
  public final int emitEnter(int paramInt, MethodVisitor paramMethodVisitor, String paramString1, String paramString2)
  {
    return owner.writeLogCapture(paramMethodVisitor, paramInt, owner);
  }
  
  @Override
  public final int emitExit(int paramInt, MethodVisitor paramMethodVisitor, boolean paramBoolean)
  {
    return JBossLogRawAdvice.writeExit(paramMethodVisitor, paramInt);
  }
}
