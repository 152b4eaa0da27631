/*
 * Targets org.jboss.logmanager.Logger.logRaw(ExtLogRecord) and supplies the LogLevelWriter
 * fragments that read the level, message and thrown value from that record. In an instance method
 * local 0 is this, so every fragment loads the record from local 1. Each fragment emits its
 * instructions through the visitor it is given and returns the instruction counter raised by one
 * per instruction emitted. createHandler returns a JBossLogRawHandler that calls back into
 * writeLogCapture with this object as the writer.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

public final class JBossLogRawAdvice
  extends AbstractPatchSite
  implements LogLevelWriter
{
  public JBossLogRawAdvice(int paramInt)
  {
    super(4);
  }
  
  @Override
  protected final Map getTargets()
  {
    return singletonMethods(
      "org/jboss/logmanager/Logger", 
      "logRaw(Lorg/jboss/logmanager/ExtLogRecord;)V");
  }
  
  @Override
  protected final CallSiteRewriter createHandler()
  {
    return new JBossLogRawHandler(this);
  }
  
  /**
   * Falls through only when the record's level is non-null and its intValue is at least WARN's.
   * IFNULL jumps to the label on a null level, and IF_ICMPLT jumps when the record's value is
   * below WARN. getLevel is called twice because IFNULL consumes the first result. Nine
   * instructions are emitted, so the counter rises by nine.
   */
  @Override
  public final int writeWarnLevelCheck(MethodVisitor paramMethodVisitor, int paramInt, Label paramLabel)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    paramInt++;
    paramMethodVisitor.visitJumpInsn(198, paramLabel);
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
    paramInt++;
    paramMethodVisitor.visitFieldInsn(178, "org/jboss/logmanager/Level", "WARN", "Lorg/jboss/logmanager/Level;");
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "org/jboss/logmanager/Level", "intValue", "()I", false);
    paramInt++;
    paramMethodVisitor.visitJumpInsn(161, paramLabel);
    return paramInt;
  }
  
  /**
   * Leaves the record's message String on the stack, which may be null.
   */
  @Override
  public final int writeGetMessage(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getMessage", "()Ljava/lang/String;", false);
    return paramInt;
  }
  
  /**
   * Leaves the level's int value on the stack. No null check is made here, so a null level fails
   * at run time unless writeWarnLevelCheck has already jumped away.
   */
  @Override
  public final int writeGetLevelValue(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
    return paramInt;
  }
  
  /**
   * Leaves the record's Throwable, or null, on the stack.
   */
  @Override
  public final int writeGetThrown(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getThrown", "()Ljava/lang/Throwable;", false);
    return paramInt;
  }
  
  /**
   * A value already on the stack becomes the first argument of XH.cpf. The record, the field name
   * "message" and its descriptor follow it, filling the four-argument signature.
   */
  @Override
  public final int writeMessageInject(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitLdcInsn("message");
    paramInt++;
    paramMethodVisitor.visitLdcInsn("Ljava/lang/String;");
    paramInt++;
    paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(XH.class), "cpf", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
    return paramInt;
  }
}
