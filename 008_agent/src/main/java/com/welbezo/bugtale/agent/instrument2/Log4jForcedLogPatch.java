/*
 * Targets log4j's Category.forcedLog(String, Priority, Object, Throwable) and emits bytecode
 * fragments that read its arguments from their local slots. Slot 2 holds the Priority, 3 the
 * message and 4 the Throwable, with the receiver in slot 0. Each writer appends its instructions
 * to the visitor and returns the incoming count plus the number of instructions it emitted.
 * createHandler pairs the patch with a Log4jForcedLogAdapter, which passes the patch back as its
 * level and message writer.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class Log4jForcedLogPatch extends AbstractPatchSite implements LogLevelWriter {
   public Log4jForcedLogPatch(int mode) {
      super(7);
   }

   protected final Map getTargets() {
      return singletonMethods("org/apache/log4j/Category", "forcedLog(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V");
   }

   protected final CallSiteRewriter createHandler() {
      return new Log4jForcedLogAdapter(this);
   }

   // Jumps to the label when the priority is null or below WARN.
   public final int writeWarnLevelCheck(MethodVisitor visitor, int count, Label label) {
      // Seven instructions are emitted, so a count of 10 returns 17.
      int result = count;
      ++result;
      visitor.visitVarInsn(Opcodes.ALOAD, 2);
      ++result;
      visitor.visitJumpInsn(Opcodes.IFNULL, label);
      ++result;
      visitor.visitVarInsn(Opcodes.ALOAD, 2);
      ++result;
      visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/log4j/Priority", "toInt", "()I", false);
      ++result;
      visitor.visitFieldInsn(Opcodes.GETSTATIC, "org/apache/log4j/Level", "WARN", "Lorg/apache/log4j/Level;");
      ++result;
      visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/log4j/Level", "toInt", "()I", false);
      ++result;
      // Taken when the priority's int is below WARN's.
      visitor.visitJumpInsn(Opcodes.IF_ICMPLT, label);
      return result;
   }

   /**
    * Leaves the message Object on the stack, unconverted.
    */
   public final int writeGetMessage(MethodVisitor visitor, int count) {
      int result = count;
      ++result;
      visitor.visitVarInsn(Opcodes.ALOAD, 3);
      return result;
   }

   /**
    * Leaves the priority's int value on the stack.
    */
   public final int writeGetLevelValue(MethodVisitor visitor, int count) {
      int result = count;
      ++result;
      visitor.visitVarInsn(Opcodes.ALOAD, 2);
      ++result;
      visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/log4j/Priority", "toInt", "()I", false);
      return result;
   }

   /**
    * Leaves the Throwable argument on the stack, which may be null.
    */
   public final int writeGetThrown(MethodVisitor visitor, int count) {
      int result = count;
      ++result;
      visitor.visitVarInsn(Opcodes.ALOAD, 4);
      return result;
   }

   /**
    * Needs an object reference on top of the stack, which the ASTORE consumes.
    */
   public final int writeMessageInject(MethodVisitor visitor, int count) {
      int result = count;
      ++result;
      // The value on the stack replaces the message argument, so the rest of the
      // method sees it.
      visitor.visitVarInsn(Opcodes.ASTORE, 3);
      return result;
   }
}
