/*
 * Instruments two log4j2 core Logger entry points, logMessage and a log overload taking a
 * StackTraceElement. transform gives each its own emitter, Log4jMessageHandler for logMessage and
 * DelegatingPatchSite for log, and wraps the method in an AdviceResult. The static helpers emit
 * small bytecode fragments with the argument's local slot passed in, so the same code serves both
 * descriptors. Each helper returns the instruction counter raised by one per instruction it emits.
 * writeMessageDispatch matches the runtime Message class against a fixed list and, for each listed
 * class, passes one of its String-like fields to XH.cpf.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

public class Log4jCoreAdvice
  extends AbstractPatchSite
{
  /**
   * Emitter for logMessage; it supplies the slot numbers for that descriptor and calls back into
   * this class.
   */
  private final Log4jMessageHandler logMessageMatcher = new Log4jMessageHandler(this);
  private final DelegatingPatchSite logAdvice = new DelegatingPatchSite(this);
  
  /**
   * Matched by exact runtime class name, so subclasses of these types are not dispatched.
   */
  private static final String[] MESSAGE_CLASSES = { "org/apache/logging/log4j/message/SimpleMessage", "org/apache/logging/log4j/message/FormattedMessage", "org/apache/logging/log4j/message/MessageFormatMessage", "org/apache/logging/log4j/message/ParameterizedMessage", "org/apache/logging/log4j/message/StringFormattedMessage", "org/apache/logging/log4j/message/ReusableSimpleMessage", "org/apache/logging/log4j/message/ObjectMessage" };
  
  public Log4jCoreAdvice(int paramInt)
  {
    super(paramInt);
  }
  
  /**
   * Returns only the two method signatures that transform recognises.
   */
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
   * Any other method name or descriptor returns null. For logMessage with another descriptor the
   * inner check fails, and null is also returned.
   */
  @Override
  public final MethodContext transform(MethodContext paramMethodContext)
  {
    String str = paramMethodContext.getMethodName();
    if ("logMessage".equals(str))
    {
      if ("(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"
        .equals(paramMethodContext.getMethodDesc()))
      {
        return paramMethodContext.setWrappedVisitor(new AdviceResult(paramMethodContext.setEmitter(logMessageMatcher).setFrameStateKind(2)));
      }
    }
    else if (
      ("log".equals(str)) && 
      ("(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"
      .equals(paramMethodContext.getMethodDesc())))
    {
      return paramMethodContext.setWrappedVisitor(new AdviceResult(paramMethodContext.setEmitter(logAdvice).setFrameStateKind(2)));
    }
    return null;
  }
  
  /**
   * Jumps to the label when the Level in the given slot is null, or when its intLevel is greater
   * than WARN's. log4j2 gives more severe levels smaller intLevel values, so INFO (400) is greater
   * than WARN (300) and is skipped, while ERROR (200) falls through.
   */
  public static int writeLevelCheck(MethodVisitor paramMethodVisitor, int paramInt1, Label paramLabel, int paramInt2)
  {
    paramInt1++;
    paramMethodVisitor.visitVarInsn(25, paramInt2);
    paramInt1++;
    paramMethodVisitor.visitJumpInsn(198, paramLabel);
    paramInt1++;
    paramMethodVisitor.visitVarInsn(25, paramInt2);
    paramInt1++;
    paramMethodVisitor.visitMethodInsn(182, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    paramInt1++;
    paramMethodVisitor.visitFieldInsn(178, "org/apache/logging/log4j/Level", "WARN", "Lorg/apache/logging/log4j/Level;");
    paramInt1++;
    paramMethodVisitor.visitMethodInsn(182, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    paramInt1++;
    paramMethodVisitor.visitJumpInsn(163, paramLabel);
    return paramInt1;
  }
  
  /**
   * One ALOAD of the given slot, adding one to the counter.
   */
  public static int writeLoadArg(MethodVisitor paramMethodVisitor, int paramInt1, int paramInt2)
  {
    paramInt1++;
    paramMethodVisitor.visitVarInsn(25, paramInt2);
    return paramInt1;
  }
  
  /**
   * Leaves intLevel of the Level in the given slot on the stack; the slot is not checked for null.
   */
  public static int writeLevelValue(MethodVisitor paramMethodVisitor, int paramInt1, int paramInt2)
  {
    paramInt1++;
    paramMethodVisitor.visitVarInsn(25, paramInt2);
    paramInt1++;
    paramMethodVisitor.visitMethodInsn(182, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    return paramInt1;
  }
  
  /**
   * Leaves either null or message.getFormat() on the stack. DUP keeps a copy for IFNULL to
   * consume: on null the jump leaves the other copy (null) as the result, and otherwise getFormat
   * is called on it. The label is placed with no instruction, so it adds nothing to the counter.
   */
  public static int writeFormatCheck(MethodVisitor paramMethodVisitor, int paramInt1, int paramInt2)
  {
    Label localLabel = new Label();
    paramInt1++;
    paramMethodVisitor.visitVarInsn(25, paramInt2);
    paramInt1++;
    paramMethodVisitor.visitInsn(89);
    paramInt1++;
    paramMethodVisitor.visitJumpInsn(198, localLabel);
    paramInt1++;
    paramMethodVisitor.visitMethodInsn(185, "org/apache/logging/log4j/message/Message", "getFormat", "()Ljava/lang/String;", true);
    paramMethodVisitor.visitLabel(localLabel);
    return paramInt1;
  }
  
  /**
   * Expects one value already on the stack, and on every path removes it. On a match, XH.cpf
   * consumes it. On a null message, or when no listed class matches, it reaches localLabel1 and is
   * POPped. The GOTO to localLabel2 after a match skips that POP. Example: a ParameterizedMessage
   * fails the SimpleMessage, FormattedMessage and MessageFormatMessage comparisons, then matches,
   * is CHECKCAST and is given field "messagePattern".
   */
  public final int writeMessageDispatch(MethodVisitor paramMethodVisitor, int paramInt1, int paramInt2)
  {
    Label localLabel2 = new Label();
    Label localLabel1 = new Label();
    paramInt1++;
    paramMethodVisitor.visitVarInsn(25, paramInt2);
    paramInt1++;
    paramMethodVisitor.visitJumpInsn(198, localLabel1);
    String[] arrayOfString;
    int m = (arrayOfString = MESSAGE_CLASSES).length;
    for (int j = 0; j < m; j++)
    {
      String str = arrayOfString[j];
      Object localObject = new Label();
      paramInt1++;
      // Class.getName returns dotted names, so the internal name's slashes are replaced before the
      // String.equals comparison.
      paramMethodVisitor.visitLdcInsn(str.replaceAll("/", "."));
      paramInt1++;
      paramMethodVisitor.visitVarInsn(25, paramInt2);
      paramInt1++;
      paramMethodVisitor.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      paramInt1++;
      paramMethodVisitor.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      paramInt1++;
      paramMethodVisitor.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
      paramInt1++;
      // equals leaves 0 for no match; IFEQ then moves on to the next candidate class.
      paramMethodVisitor.visitJumpInsn(153, (Label)localObject);
      paramInt1++;
      paramMethodVisitor.visitVarInsn(25, paramInt2);
      paramInt1++;
      paramMethodVisitor.visitTypeInsn(192, str);
      paramInt1 = writeMessageFieldInject(paramMethodVisitor, paramInt1, str);
      paramInt1++;
      paramMethodVisitor.visitJumpInsn(167, localLabel2);
      paramMethodVisitor.visitLabel((Label)localObject);
    }
    paramMethodVisitor.visitLabel(localLabel1);
    paramInt1++;
    paramMethodVisitor.visitInsn(87);
    paramMethodVisitor.visitLabel(localLabel2);
    return paramInt1;
  }
  
  /**
   * Picks the field passed to XH.cpf for the matched class. SimpleMessage uses message,
   * ReusableSimpleMessage uses charSequence typed CharSequence, and ObjectMessage uses
   * objectString. The other four listed classes use messagePattern. It emits three instructions
   * after the cast message already on the stack.
   */
  private static int writeMessageFieldInject(MethodVisitor paramMethodVisitor, int paramInt, String paramString)
  {
    String str2 = "Ljava/lang/String;";
    String str1;
    if ("org/apache/logging/log4j/message/SimpleMessage".equals(paramString))
    {
      str1 = "message";
    }
    else
    {
      if ("org/apache/logging/log4j/message/ReusableSimpleMessage".equals(paramString))
      {
        str1 = "charSequence";
        str2 = "Ljava/lang/CharSequence;";
      }
      else
      {
        if ("org/apache/logging/log4j/message/ObjectMessage".equals(paramString)) {
          str1 = "objectString";
        } else {
          str1 = "messagePattern";
        }
      }
    }
    paramInt++;
    paramMethodVisitor.visitLdcInsn(str1);
    paramInt++;
    paramMethodVisitor.visitLdcInsn(str2);
    paramInt++;
    paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(XH.class), "cpf", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
    return paramInt;
  }
}
