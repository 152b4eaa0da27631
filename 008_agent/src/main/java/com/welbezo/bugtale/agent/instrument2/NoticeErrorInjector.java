package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.addon.newrelic.NRW;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Prepends code to a noticeError overload. It either forwards to the three-argument overload and
 * returns, or replaces the Map argument, depending on the signature.
 */
public final class NoticeErrorInjector extends MethodVisitor
{
    private final NoticeErrorSignature hook;
    private final MethodSite frameRecorder;
    private final int exceptionLocal;
    private final boolean disabled;
    private final IC frameInfo;

    public NoticeErrorInjector(final MethodContext info,
            final NoticeErrorSignature hook)
    {
        super(Opcodes.ASM9, info.getVisitor());
        this.hook = hook;
        frameRecorder = new MethodSite(info.getMethodName(), info.getMethodDesc());
        // If sites is null, the injected range is not recorded anywhere.
        if (info.getSites() != null)
        {
            info.getSites().add(frameRecorder);
        }
        exceptionLocal = info.getFrameState().getLocalIndex(info);
        // When TT.config.enabled is set and no local index was found, visitCode injects nothing.
        disabled = TT.config.enabled
                && exceptionLocal == -1;
        frameInfo = info.getLocalSlots();
    }

    @Override
    public final void visitCode()
    {
        super.visitCode();
        if (disabled)
        {
            return;
        }
        if (hook.returnsMap)
        {
            injectUpdateCall();
        }
        else
        {
            injectNoticeErrorCall();
        }
    }

    private void injectNoticeErrorCall()
    {
        final Label onNoic = new Label();
        int insn = 0;
        // emitGuardJump returns a count that is added to insn; emitGuardLabel returns the new
        // total.
        insn += AodiGuardEmitter.emitGuardJump(mv, insn, exceptionLocal, onNoic);
        final Label end = new Label();

        // Each increment counts the one instruction visited right after it.
        insn += 1;
        super.visitMethodInsn(Opcodes.INVOKESTATIC, NRW.TYPE_NAME, "iI",
                "()Z", false);
        insn += 1;
        // When iI returns false, the jump skips the forward and the original body runs.
        super.visitJumpInsn(Opcodes.IFEQ, end);
        insn += 1;
        super.visitVarInsn(Opcodes.ALOAD, 0);
        insn += 1;
        // The Map argument is null. The flag overloads pass their boolean from local 1; the others
        // pass false.
        super.visitInsn(Opcodes.ACONST_NULL);
        if (hook.takesFlag)
        {
            insn += 1;
            super.visitVarInsn(Opcodes.ILOAD, 1);
        }
        else
        {
            insn += 1;
            super.visitInsn(Opcodes.ICONST_0);
        }
        insn += 1;
        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/newrelic/api/agent/NewRelic",
                "noticeError", hook.hookDescriptor, false);

        insn += 1;
        // Returns so the original body does not run after the forward.
        super.visitInsn(Opcodes.RETURN);
        super.visitLabel(end);

        insn = AodiGuardEmitter.emitGuardLabel(mv, insn, exceptionLocal, onNoic, frameInfo);
        // Records the injected range, from 0 to the final count.
        frameRecorder.addRange(0, insn);
    }

    private void injectUpdateCall()
    {
        final Label onNoop = new Label();
        int insn = 0;
        insn += AodiGuardEmitter.emitGuardJump(mv, insn, exceptionLocal, onNoop);

        insn += 1;
        super.visitVarInsn(Opcodes.ALOAD, 0);
        insn += 1;
        super.visitVarInsn(Opcodes.ALOAD, 1);

        insn += 1;
        // uPM takes the message or Throwable and the Map, and returns a Map.
        super.visitMethodInsn(Opcodes.INVOKESTATIC, NRW.TYPE_NAME, "uPM",
                hook.hookDescriptor, false);

        insn += 1;
        // The returned map replaces argument 1, so the original body sees it.
        super.visitVarInsn(Opcodes.ASTORE, 1);
        insn = AodiGuardEmitter.emitGuardLabel(mv, insn, exceptionLocal, onNoop, frameInfo);
        frameRecorder.addRange(0, insn);
    }

}
