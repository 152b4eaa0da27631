/*
 * Targets java.util.logging.Logger.log(LogRecord) and supplies LogLevelWriter fragments that read
 * from the LogRecord held in local 1. Each fragment emits through the given visitor and returns
 * the instruction counter plus one per instruction emitted. createHandler returns a
 * JulLogRecordHandler that routes capture back into writeLogCapture with this object as the
 * writer.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class JulLogRecordAdvice
  extends AbstractPatchSite
  implements LogLevelWriter
{
  public JulLogRecordAdvice(int paramInt)
  {
    super(5);
  }
  
  @Override
  protected final Map getTargets()
  {
    return singletonMethods(
      "java/util/logging/Logger", 
      "log(Ljava/util/logging/LogRecord;)V");
  }
  
  @Override
  protected final CallSiteRewriter createHandler()
  {
    return new JulLogRecordHandler(this);
  }
  
  /**
   * Jumps to the label when the level is null (IFNULL) or when its intValue is below
   * Level.WARNING's (IF_ICMPLT). Only WARNING and more severe records fall through. The first
   * getLevel result is consumed by IFNULL, so the level is loaded again for the comparison.
   */
  @Override
  public final int writeWarnLevelCheck(MethodVisitor paramMethodVisitor, int paramInt, Label paramLabel)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    paramInt++;
    paramMethodVisitor.visitJumpInsn(198, paramLabel);
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
    paramInt++;
    paramMethodVisitor.visitFieldInsn(178, "java/util/logging/Level", "WARNING", "Ljava/util/logging/Level;");
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
    paramInt++;
    paramMethodVisitor.visitJumpInsn(161, paramLabel);
    return paramInt;
  }
  
  /**
   * Leaves LogRecord.getMessage(), possibly null, on the stack.
   */
  @Override
  public final int writeGetMessage(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getMessage", "()Ljava/lang/String;", false);
    return paramInt;
  }
  
  /**
   * Leaves the level's intValue on the stack. A null level would fail here unless
   * writeWarnLevelCheck has already skipped the record.
   */
  @Override
  public final int writeGetLevelValue(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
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
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getThrown", "()Ljava/lang/Throwable;", false);
    return paramInt;
  }
  
  @Override
  public final int writeMessageInject(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt++;
    paramMethodVisitor.visitVarInsn(25, 1);
    paramInt++;
    // The new message String is already on the stack, and loading the record puts it on top. SWAP
    // reorders them to record then String, the receiver-then-argument order setMessage needs.
    paramMethodVisitor.visitInsn(95);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(182, "java/util/logging/LogRecord", "setMessage", "(Ljava/lang/String;)V", false);
    return paramInt;
  }
}
