package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Delegates call-site rewriting to the owning JUL advice and passes it as the LogLevelWriter. The
 * default path emits the shared exit sequence.
 */
public final class JulLogRecordHandler
  implements CallSiteRewriter
{
  private JulLogRecordAdvice owner;
  
  protected JulLogRecordHandler(JulLogRecordAdvice paramJulLogRecordAdvice)
  {
    owner = paramJulLogRecordAdvice;
  }
  
  @Override
  public final int emitEnter(int paramInt, MethodVisitor paramMethodVisitor, String paramString1, String paramString2)
  {
    return owner.writeLogCapture(paramMethodVisitor, paramInt, owner);
  }
  
  @Override
  public final int emitExit(int paramInt, MethodVisitor paramMethodVisitor, boolean paramBoolean)
  {
    return JulLogRecordAdvice.writeExit(paramMethodVisitor, paramInt);
  }
}
