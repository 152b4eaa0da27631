/*
 * Exposes a Log4jForcedLogPatch as a CallSiteRewriter: entry code comes from the patch's
 * writeLogCapture, given the patch itself as the writer, and exit code comes from the static
 * writeExit.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class Log4jForcedLogAdapter implements CallSiteRewriter {
   private Log4jForcedLogPatch patch;

   protected Log4jForcedLogAdapter(Log4jForcedLogPatch patch) {
      this.patch = patch;
   }

   public final int emitEnter(int count, MethodVisitor visitor, String owner, String method) {
      return this.patch.writeLogCapture(visitor, count, this.patch);
   }

   public final int emitExit(int count, MethodVisitor visitor, boolean flag) {
      Log4jForcedLogPatch patch = this.patch;
      return Log4jForcedLogPatch.writeExit(visitor, count);
   }
}
