package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.runtime.hooks.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.runtime.hooks.v2.DPM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * Rewrites methods that have an active frame. It emits frame init at entry and a pop before every
 * normal return. Static calls to CHM4RK3R become a push of the frame id, and static calls to
 * DPM4RK3R are dropped. A call-site id is recorded before calls and athrow, and stored locals are
 * reloaded into frame slots.
 */
public final class FrameEmittingMethodVisitor extends LocalsTrackingVisitor {
    private final AbstractFrame frame;
    private final LocalVariableTable frameState;
    private final Label endLabel;
    private final boolean trackSites;
    private int siteIndex;

    public FrameEmittingMethodVisitor(MethodVisitor methodVisitor,
                                      AbstractFrame frame, String name, String superName, boolean logFrames,
                                      HashMap diagnostics, IM mfi) {
        super(methodVisitor, frame.getMethodInfo().getAccess(), frame.getMethodInfo().getOwner(), name,
                frame.getMethodInfo().getDescriptor(), superName, logFrames, mfi);
        this.frame = frame;
        this.frameState = frame.getLocalsHelper();

        if (diagnostics != null) {
            String key = frame.getKey();
            String mDiag = (String) diagnostics.get(key);
            if (mDiag == null) mDiag = "";
            mDiag += frameState.toString();
            diagnostics.put(key, mDiag);
        }

        // endLabel is placed in visitEnd, so locals declared against it reach to the end of the
        // method.
        this.endLabel = new Label();
        this.trackSites = !TT.config.dIII;
        // Call-site ids start at 1 and advance only when emitSetCurrentId reports it emitted
        // something.
        this.siteIndex = 1;
        frame.declareLocals(this, this.endLabel);
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        frame.emitInit(this);

        int loadStart = 0;
        // In a constructor before the super call, slot 0 holds an uninitialized this and cannot be
        // loaded, so loading starts at slot 1.
        if (isConstructor && !superCalled) {
            loadStart = 1;
        }
        for (int i = loadStart; i < argsState.getCapacity(); ++i) {
            FrameSlot slot = frameState.getAnyLocalAt(i);
            if (slot != null) {
                slot.emitLoad(this);
            }
        }
    }

    @Override
    public final void visitEnd() {
        super.visitLabel(this.endLabel);
        super.visitEnd();
    }

    @Override
    public final void visitInsn(final int opcode) {
        switch (opcode) {
            // The pop is emitted ahead of the return. ATHROW gets no pop, only a call-site id.
            case Opcodes.IRETURN:
            case Opcodes.LRETURN:
            case Opcodes.FRETURN:
            case Opcodes.DRETURN:
            case Opcodes.ARETURN:
            case Opcodes.RETURN:
                this.frame.emitPop(this);
                break;
            case Opcodes.ATHROW:
                trackCallSite("");
                break;
            default:
                break;
        }

        super.visitInsn(opcode);
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // Marker calls are consumed here and never reach the next visitor.
        if (opcode == Opcodes.INVOKESTATIC) {
            if (isFrameOwner(owner)) {
                this.frame.emitPushId(this);
                return;
            }

            if (isSkipOwner(owner)) {
                return;
            }
        }

        trackCallSite(owner);
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public final void onSuperCall() {
        super.onSuperCall();
        this.frame.emitReturn(this);
    }

    private static boolean isFrameOwner(String owner) {
        if (0 == owner.compareTo(CHM4RK3R.INTERNAL_NAME)) return true;

        return false;
    }

    private static boolean isSkipOwner(String owner) {
        if (0 == owner.compareTo(DPM4RK3R.INTERNAL_NAME)) return true;

        return false;
    }

    @Override
    protected final boolean shouldSkipIinc(int slot, int increment, int lvIndex) {
        // The original iinc is emitted first so that the reload follows it. true is always
        // returned.
        super.emitIinc(slot, increment);
        FrameSlot fs = this.frameState.getLocal(lvIndex, "I");
        if (fs != null) {
            fs.emitLoad(this);
        }

        return true;
    }

    @Override
    protected final boolean shouldSkipVarInsn(int opcode, int varIndex, int lvIndex) {
        super.emitVarInsn(opcode, varIndex);
        FrameSlot fs = null;

        // Any opcode other than the stores leaves fs null.
        // All reference stores use the Object descriptor, and tOLM turns them off.
        switch (opcode) {
            case Opcodes.ISTORE:
                fs = this.frameState.getLocal(lvIndex, "I");
                break;
            case Opcodes.LSTORE:
                fs = this.frameState.getLocal(lvIndex, "J");
                break;
            case Opcodes.FSTORE:
                fs = this.frameState.getLocal(lvIndex, "F");
                break;
            case Opcodes.DSTORE:
                fs = this.frameState.getLocal(lvIndex, "D");
                break;
            case Opcodes.ASTORE:
                if (TT.config.tOLM) {
                    fs = null;
                } else {
                    fs = this.frameState.getLocal(lvIndex, "Ljava/lang/Object;");
                }
        }

        if (fs != null) {
            fs.emitLoad(this);
        }

        return true;
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        // Reserve extra operand stack for the injected instructions
        if (TT.config.lH) {
            this.localsProvider.ensureStackAddition(6);
        } else {
            this.localsProvider.ensureStackAddition(4);
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    private void trackCallSite(String owner) {
        // athrow passes an empty owner. Owners starting with the pP prefix get no call-site id.
        if (this.trackSites && !owner.startsWith(TT.config.pP)) {
            if (this.frame.emitSetCurrentId(this, this.siteIndex)) {
                this.siteIndex++;
            }
        }
    }
}
