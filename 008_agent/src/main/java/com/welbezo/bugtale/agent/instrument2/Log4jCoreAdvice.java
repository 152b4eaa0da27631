package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

/**
 * Instruments two log4j-core Logger methods with different emitters. For that reason createHandler
 * is unused, and transform picks the emitter by name and descriptor.
 */
public class Log4jCoreAdvice
  extends AbstractPatchSite
{
  private final Log4jMessageHandler logMessageMatcher = new Log4jMessageHandler(this);
  private final DelegatingPatchSite logAdvice = new DelegatingPatchSite(this);
  
  private static final String[] MESSAGE_CLASSES = { "org/apache/logging/log4j/message/SimpleMessage", "org/apache/logging/log4j/message/FormattedMessage", "org/apache/logging/log4j/message/MessageFormatMessage", "org/apache/logging/log4j/message/ParameterizedMessage", "org/apache/logging/log4j/message/StringFormattedMessage", "org/apache/logging/log4j/message/ReusableSimpleMessage", "org/apache/logging/log4j/message/ObjectMessage" };
  
  public Log4jCoreAdvice(int loggingType)
  {
    super(loggingType);
  }
  
  @Override
  protected Map getTargets()
  {
    return addMethods(
      null, 
      "org/apache/logging/log4j/core/Logger", 
      "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V", 
      "log(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V");
  }
  
  @Override
  protected final CallSiteRewriter createHandler()
  {
    return null;
  }
  
  /**
   * Both the name and the full descriptor must match. Any other method, including other overloads
   * with the same name, gets null.
   */
  @Override
  public final MethodContext transform(MethodContext context)
  {
    String methodName = context.getMethodName();
    if ("logMessage".equals(methodName))
    {
      if ("(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"
        .equals(context.getMethodDesc()))
      {
        return context.setWrappedVisitor(new AdviceResult(context.setEmitter(logMessageMatcher).setFrameStateKind(2)));
      }
    }
    else if (
      ("log".equals(methodName)) && 
      ("(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"
      .equals(context.getMethodDesc())))
    {
      return context.setWrappedVisitor(new AdviceResult(context.setEmitter(logAdvice).setFrameStateKind(2)));
    }
    return null;
  }
  
  /**
   * Jumps to label when the Level in local levelVar is null or less severe than WARN. Log4j
   * ranks by intLevel, with lower meaning more severe (ERROR 200, WARN 300, INFO 400), hence
   * IF_ICMPGT: INFO skips and ERROR falls through.
   */
  public static int writeLevelCheck(MethodVisitor mv, int count, Label label, int levelVar)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, levelVar);
    count++;
    mv.visitJumpInsn(Opcodes.IFNULL, label);
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, levelVar);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    count++;
    mv.visitFieldInsn(Opcodes.GETSTATIC, "org/apache/logging/log4j/Level", "WARN", "Lorg/apache/logging/log4j/Level;");
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    count++;
    mv.visitJumpInsn(Opcodes.IF_ICMPGT, label);
    return count;
  }
  
  public static int writeLoadArg(MethodVisitor mv, int count, int var)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, var);
    return count;
  }
  
  public static int writeLevelValue(MethodVisitor mv, int count, int levelVar)
  {
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, levelVar);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    return count;
  }
  
  /**
   * Leaves exactly one value on the stack on both paths: the Message's getFormat() result, or null
   * when local messageVar is null. The DUP keeps a copy for getFormat after IFNULL consumes one.
   */
  public static int writeFormatCheck(MethodVisitor mv, int count, int messageVar)
  {
    Label end = new Label();
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, messageVar);
    count++;
    mv.visitInsn(Opcodes.DUP);
    count++;
    mv.visitJumpInsn(Opcodes.IFNULL, end);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/apache/logging/log4j/message/Message", "getFormat", "()Ljava/lang/String;", true);
    mv.visitLabel(end);
    return count;
  }
  
  /**
   * Expects the replacement String on the stack, and every path consumes it. A matching message
   * class passes it on through writeMessageFieldInject, while a null message or an unmatched class
   * reaches the POP.
   */
  public final int writeMessageDispatch(MethodVisitor mv, int count, int messageVar)
  {
    Label done = new Label();
    Label noMatch = new Label();
    count++;
    mv.visitVarInsn(Opcodes.ALOAD, messageVar);
    count++;
    mv.visitJumpInsn(Opcodes.IFNULL, noMatch);
    // Matching is on the exact runtime class name, so subclasses of these types take the POP path.
    // The array order only changes how many comparisons run before a match.
    for (String messageClass : MESSAGE_CLASSES)
    {
      Label next = new Label();
      count++;
      // Class.getName uses dots, so "org/apache/logging/log4j/message/SimpleMessage" is compared
      // as "org.apache.logging.log4j.message.SimpleMessage".
      mv.visitLdcInsn(messageClass.replaceAll("/", "."));
      count++;
      mv.visitVarInsn(Opcodes.ALOAD, messageVar);
      count++;
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      count++;
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      count++;
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
      count++;
      mv.visitJumpInsn(Opcodes.IFEQ, next);
      count++;
      mv.visitVarInsn(Opcodes.ALOAD, messageVar);
      count++;
      // The cast message sits above the String, so the stack lines up with XH.cpf(String, Object,
      // String, String) once the two constants are pushed.
      mv.visitTypeInsn(Opcodes.CHECKCAST, messageClass);
      count = writeMessageFieldInject(mv, count, messageClass);
      count++;
      mv.visitJumpInsn(Opcodes.GOTO, done);
      mv.visitLabel(next);
    }
    mv.visitLabel(noMatch);
    count++;
    mv.visitInsn(Opcodes.POP);
    mv.visitLabel(done);
    return count;
  }
  
  /**
   * Picks the field name and descriptor per message class. ReusableSimpleMessage holds a
   * CharSequence and ObjectMessage uses objectString. Every class other than these two and
   * SimpleMessage uses messagePattern.
   */
  private static int writeMessageFieldInject(MethodVisitor mv, int count, String messageClass)
  {
    String fieldDesc = "Ljava/lang/String;";
    String fieldName;
    if ("org/apache/logging/log4j/message/SimpleMessage".equals(messageClass))
    {
      fieldName = "message";
    }
    else
    {
      if ("org/apache/logging/log4j/message/ReusableSimpleMessage".equals(messageClass))
      {
        fieldName = "charSequence";
        fieldDesc = "Ljava/lang/CharSequence;";
      }
      else
      {
        if ("org/apache/logging/log4j/message/ObjectMessage".equals(messageClass)) {
          fieldName = "objectString";
        } else {
          fieldName = "messagePattern";
        }
      }
    }
    count++;
    mv.visitLdcInsn(fieldName);
    count++;
    mv.visitLdcInsn(fieldDesc);
    count++;
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(XH.class), "cpf", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
    return count;
  }
}
