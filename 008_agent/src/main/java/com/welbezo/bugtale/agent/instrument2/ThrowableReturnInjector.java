package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.addon.newrelic.NRW;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Before every ARETURN, passes the receiver, a Throwable, to a static report call. Which call is
 * used depends on TT.config.enabled.
 */
public final class ThrowableReturnInjector extends MethodVisitor
{
    private final MethodSite frameRecorder;
    private final boolean parallaxEnabled;
    private final int localIndex;
    private final boolean disabled;
    private int insnIndex;
    private final IC frameInfo;

    public ThrowableReturnInjector(final MethodContext methodId)
    {
        super(Opcodes.ASM9, methodId.getVisitor());
        frameRecorder = new MethodSite(methodId.getMethodName(), methodId
                .getMethodDesc());
        if (methodId.getSites() != null)
        {
            methodId.getSites().add(frameRecorder);
        }
        parallaxEnabled = TT.config.enabled;
        localIndex = methodId.getFrameState().getLocalIndex(methodId);
        disabled = parallaxEnabled
                && localIndex == -1;
        // Starts at -1 so that, after the first visitPreInsn, it holds 0, the index of the current
        // instruction.
        insnIndex = -1;
        frameInfo = methodId.getLocalSlots();
    }

    @Override
    public final void visitPreInsn(final int insn, final int extra)
    {
        super.visitPreInsn(insn, extra);
        insnIndex++;
    }

    @Override
    public final void visitInsn(final int opcode)
    {
        // Injected ahead of the return, so the value being returned stays beneath the injected
        // code on the stack.
        if (opcode == Opcodes.ARETURN)
        {
            injectReportCall();
        }
        super.visitInsn(opcode);
    }

    private void injectReportCall()
    {
        if (disabled)
        {
            return;
        }
        final Label onNorep = new Label();
        // Start of this injected range; it is recorded together with the end count below.
        final int start = insnIndex;
        insnIndex = AodiGuardEmitter.emitGuardJump(mv, insnIndex, localIndex, onNorep);

        insnIndex += 1;
        super.visitVarInsn(Opcodes.ALOAD, 0);

        insnIndex += 1;
        // rNRN is called when parallax is enabled, rNRTF otherwise. Both take only the Throwable.
        super.visitMethodInsn(Opcodes.INVOKESTATIC, NRW.TYPE_NAME,
                parallaxEnabled ? "rNRN" : "rNRTF",
                "(Ljava/lang/Throwable;)V", false);
        insnIndex = AodiGuardEmitter.emitGuardLabel(mv, insnIndex, localIndex, onNorep,
                frameInfo);
        frameRecorder.addRange(start, insnIndex);
    }

}
