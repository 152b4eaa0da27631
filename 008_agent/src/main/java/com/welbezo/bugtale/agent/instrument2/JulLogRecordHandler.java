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
  
  protected JulLogRecordHandler(JulLogRecordAdvice owner)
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
    return JulLogRecordAdvice.writeExit(mv, count);
  }
}
