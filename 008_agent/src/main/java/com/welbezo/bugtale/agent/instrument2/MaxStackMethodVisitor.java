/*
 * Raises each method's reported maximum stack depth by the amount its IM gives and leaves the
 * local count as computed. For a max stack of 3 and an addition of 2, visitMaxs forwards 5.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * <p>
 * A method visitor for the maximum stack.
 * </p>
 */
public final class MaxStackMethodVisitor extends MethodVisitor {

  private final IM methodInfo;
  private final String methodName;

  private static TakipiAgentLogger logger = new TakipiAgentLogger();

  public MaxStackMethodVisitor(MethodVisitor mv, IM mi, String mn) {
    super(Opcodes.ASM9, mv);
    this.methodName = mn;
    this.methodInfo = mi;
  }

  @Override
  public final void visitMaxs(int i, int i2) {
    // Logged only when TT.config.lDL is set.
    if (TT.config.lDL) {
      TakipiAgentLogger.diagLog(new StringBuilder()
          .append("Calculated Maxes: ")
          .append(this.methodName)
          .append(": (").append(i).append(" + ").append(this.methodInfo.getMaxStackAddition())
          .append(", ").append(i2).append(")").toString());
    }
    // A null IM from the lookup makes this call throw NullPointerException, so every visited
    // method needs an entry.
    super.visitMaxs(i + this.methodInfo.getMaxStackAddition(),i2);
  }
}
