package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.d.ADW;
import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Makes every ARETURN in getStackTrace first pass the returned array to ADW.h. The inserted
 * instruction range is recorded in a MethodSite added to the context's sites.
 */
public final class GetStackTraceMethodVisitor
  extends MethodVisitor
{
  private final MethodSite record;
  private final int localSlot;
  private final boolean skipGuard;
  private int instructionIndex;
  private final IC context;
  
  public GetStackTraceMethodVisitor(MethodContext methodContext)
  {
    super(Opcodes.ASM9, methodContext.getVisitor());
    record = new MethodSite(methodContext.getMethodName(), methodContext.getMethodDesc());
    if (methodContext.getSites() != null) {
      methodContext.getSites().add(record);
    }
    localSlot = methodContext.getFrameState().resolveSlot(methodContext);
    // When this flag is set and no slot was resolved, no hook is emitted at all.
    skipGuard = ((TT.config.enabled) && (localSlot == -1));
    // Starts at -1 so that the first visitPreInsn makes it 0.
    instructionIndex = -1;
    context = methodContext.getLocalSlots();
  }
  
  @Override
  public final void visitPreInsn(int opcode, int operand)
  {
    super.visitPreInsn(opcode, operand);
    instructionIndex += 1;
  }
  
  @Override
  public final void visitInsn(int opcode)
  {
    // ARETURN: hand the returned stack trace to ADW.h before returning
    if (opcode == Opcodes.ARETURN) {
      injectReturnHook();
    }
    super.visitInsn(opcode);
  }
  
  private void injectReturnHook()
  {
    Label skip = new Label();
    // Start index for record.addRange, taken before any hook instruction is emitted.
    int start = instructionIndex;
    if (!skipGuard)
    {
      instructionIndex = AodiGuardEmitter.emitGuardJump(mv, instructionIndex, localSlot, skip);
      instructionIndex += 1;
      // DUP keeps the array on the stack for the original ARETURN after ADW.h consumes its copy.
      // The counter is advanced by hand for each instruction emitted here.
      super.visitInsn(Opcodes.DUP);
      instructionIndex += 1;
      super.visitMethodInsn(Opcodes.INVOKESTATIC, ADW.TYPE_NAME, "h", "(Ljava/lang/Object;)V", false);
      instructionIndex = AodiGuardEmitter.emitGuardLabel(mv, instructionIndex, localSlot, skip, context);
      record.addRange(start, instructionIndex);
    }
  }
}
