package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

/**
 * Targets org.jboss.logmanager.Logger.logRaw(ExtLogRecord). Every emitted sequence reads the
 * record from local 1, since local 0 holds the logger instance.
 */
public final class JBossLogRawAdvice
  extends AbstractPatchSite
  implements LogLevelWriter
{
  public JBossLogRawAdvice(int loggingType)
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
   * Emits a jump to label when the record level is null or its intValue is below
   * Level.WARN's, so execution falls through only for WARN and higher. Each emitted instruction
   * adds one to the counter, so this adds 9.
   */
  @Override
  public final int writeWarnLevelCheck(MethodVisitor mv, int count, Label label)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    count++;
    mv.visitJumpInsn(Opcodes.IFNULL, label);
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/logging/Level", "intValue", "()I", false);
    count++;
    mv.visitFieldInsn(Opcodes.GETSTATIC, "org/jboss/logmanager/Level", "WARN", "Lorg/jboss/logmanager/Level;");
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/jboss/logmanager/Level", "intValue", "()I", false);
    count++;
    // IF_ICMPLT jumps when the record level is below WARN, because a higher intValue means more
    // severe.
    mv.visitJumpInsn(Opcodes.IF_ICMPLT, label);
    return count;
  }
  
  @Override
  public final int writeGetMessage(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/jboss/logmanager/ExtLogRecord", "getMessage", "()Ljava/lang/String;", false);
    return count;
  }
  
  @Override
  public final int writeGetLevelValue(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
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
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/jboss/logmanager/ExtLogRecord", "getThrown", "()Ljava/lang/Throwable;", false);
    return count;
  }
  
  /**
   * Expects a String already on the operand stack. It becomes the first argument of XH.cpf,
   * followed by the record, the field name "message" and its descriptor.
   */
  @Override
  public final int writeMessageInject(MethodVisitor mv, int count)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    count++;
    mv.visitLdcInsn("message");
    count++;
    mv.visitLdcInsn("Ljava/lang/String;");
    count++;
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(XH.class), "cpf", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
    return count;
  }
}
