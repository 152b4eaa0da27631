package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.d.ADW;
import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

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
  
  public GetStackTraceMethodVisitor(MethodContext paramMethodContext)
  {
    super(589824, paramMethodContext.getVisitor());
    record = new MethodSite(paramMethodContext.getMethodName(), paramMethodContext.getMethodDesc());
    if (paramMethodContext.getSites() != null) {
      paramMethodContext.getSites().add(record);
    }
    localSlot = paramMethodContext.getFrameState().resolveSlot(paramMethodContext);
    // When this flag is set and no slot was resolved, no hook is emitted at all.
    skipGuard = ((TT.config.enabled) && (localSlot == -1));
    // Starts at -1 so that the first visitPreInsn makes it 0.
    instructionIndex = -1;
    context = paramMethodContext.getLocalSlots();
  }
  
  @Override
  public final void visitPreInsn(int paramInt1, int paramInt2)
  {
    super.visitPreInsn(paramInt1, paramInt2);
    instructionIndex += 1;
  }
  
  @Override
  public final void visitInsn(int paramInt)
  {
    // ARETURN: hand the returned stack trace to ADW.h before returning
    if (paramInt == 176) {
      injectReturnHook();
    }
    super.visitInsn(paramInt);
  }
  
  private void injectReturnHook()
  {
    Label localLabel = new Label();
    // Start index for record.as, taken before any hook instruction is emitted.
    int i = instructionIndex;
    if (!skipGuard)
    {
      instructionIndex = AodiGuardEmitter.emitGuardJump(mv, instructionIndex, localSlot, localLabel);
      instructionIndex += 1;
      // DUP keeps the array on the stack for the original ARETURN after ADW.h consumes its copy.
      // The counter is advanced by hand for each instruction emitted here.
      super.visitInsn(89);
      instructionIndex += 1;
      super.visitMethodInsn(184, ADW.TYPE_NAME, "h", "(Ljava/lang/Object;)V", false);
      instructionIndex = AodiGuardEmitter.emitGuardLabel(mv, instructionIndex, localSlot, localLabel, context);
      record.addRange(i, instructionIndex);
    }
  }
}
