/*
 * Adapts a Log4jCoreAdvice to both CallSiteRewriter and LogLevelWriter. Each method forwards to
 * one emitter routine with fixed constant arguments and returns that routine's updated count. Only
 * emitEnter and writeMessageInject call the stored emitter instance; the other writers call static
 * Log4jCoreAdvice methods.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class DelegatingPatchSite implements CallSiteRewriter, LogLevelWriter {
   private Log4jCoreAdvice emitter;

   protected DelegatingPatchSite(Log4jCoreAdvice emitter) {
      this.emitter = emitter;
   }

   public final int emitEnter(int count, MethodVisitor visitor, String owner, String method) {
      // Passes this object, which is also a LogLevelWriter, as the last argument of
      // writeLogCapture.
      return this.emitter.writeLogCapture(visitor, count, this);
   }

   public final int emitExit(int count, MethodVisitor visitor, boolean flag) {
      Log4jCoreAdvice emitter = this.emitter;
      return Log4jCoreAdvice.writeExit(visitor, count);
   }

   public final int writeWarnLevelCheck(MethodVisitor visitor, int count, Label label) {
      Log4jCoreAdvice emitter = this.emitter;
      return Log4jCoreAdvice.writeLevelCheck(visitor, count, label, 1);
   }

   public final int writeGetThrown(MethodVisitor visitor, int count) {
      Log4jCoreAdvice emitter = this.emitter;
      return Log4jCoreAdvice.writeLoadArg(visitor, count, 6);
   }

   public final int writeGetLevelValue(MethodVisitor visitor, int count) {
      Log4jCoreAdvice emitter = this.emitter;
      return Log4jCoreAdvice.writeLevelValue(visitor, count, 1);
   }

   public final int writeGetMessage(MethodVisitor visitor, int count) {
      Log4jCoreAdvice emitter = this.emitter;
      return Log4jCoreAdvice.writeFormatCheck(visitor, count, 5);
   }

   /**
    * Unlike writeGetMessage, which calls a static routine, this one goes through the instance,
    * with the same constant 5.
    */
   public final int writeMessageInject(MethodVisitor visitor, int count) {
      return this.emitter.writeMessageDispatch(visitor, count, 5);
   }
}
