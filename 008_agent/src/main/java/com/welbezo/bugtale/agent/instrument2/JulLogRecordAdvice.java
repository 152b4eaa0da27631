package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * Same shape as the JBoss advice, but for java.util.logging.Logger.log(LogRecord). The record is
 * local 1.
 */
public final class JulLogRecordAdvice
  extends AbstractPatchSite
  implements LogLevelWriter
{
  public JulLogRecordAdvice(int loggingType)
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
   * Jumps to label when the level is null or below Level.WARNING. For example, INFO (800) is
   * below WARNING (900) and skips, while SEVERE (1000) falls through. Adds 9 to the counter.
   */
  @Override
  public final int writeWarnLevelCheck(MethodVisitor mv, int count, Label label)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    count++;
    mv.visitJumpInsn(Opcodes.IFNULL, label);
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/Level", "intValue", "()I", false);
    count++;
    mv.visitFieldInsn(Opcodes.GETSTATIC, "java/util/logging/Level", "WARNING", "Ljava/util/logging/Level;");
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/Level", "intValue", "()I", false);
    count++;
    mv.visitJumpInsn(Opcodes.IF_ICMPLT, label);
    return count;
  }
  
  @Override
  public final int writeGetMessage(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/LogRecord", "getMessage", "()Ljava/lang/String;", false);
    return count;
  }
  
  @Override
  public final int writeGetLevelValue(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/Level", "intValue", "()I", false);
    return count;
  }
  
  @Override
  public final int writeGetThrown(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/LogRecord", "getThrown", "()Ljava/lang/Throwable;", false);
    return count;
  }
  
  /**
   * Expects the new message String on the stack. SWAP puts the record beneath it so that
   * setMessage gets its receiver first; without it the verifier rejects the method.
   */
  @Override
  public final int writeMessageInject(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitInsn(Opcodes.SWAP);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/LogRecord", "setMessage", "(Ljava/lang/String;)V", false);
    return count;
  }
}
