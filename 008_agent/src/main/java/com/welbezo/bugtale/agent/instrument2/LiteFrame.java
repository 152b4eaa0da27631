/*
 * Builds the bytecode for a frame kept as int state on the thread context rather than as an
 * object. emitInit updates the context with the resolved key and pushes frameId to obtain a
 * context id. It stores that id, and the int states array from LTF.gIS, in locals that
 * declareLocals creates, so declareLocals runs first. emitSetCurrentId writes into that array at
 * the context id, emitPop hands the id back to LTF, and all entries come from five fixed per-type
 * slots. mapLocalIndex shifts the method's own locals past the added ones.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.runtime.hooks.v2.LTF;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Frame kept as int state on the thread context, with no frame object. It uses two locals, a
 * context id and a states array, plus two cleanup locals under TT.config.lH.
 */
public final class LiteFrame extends AbstractFrame {
    public LiteFrame(
            final int access,
            final String owner,
            final String name,
            final String descriptor,
            final int frameId,
            final ClassVersion classVersion,
            final int flags) {
        super(access, owner, name, descriptor, frameId, classVersion, flags);
        this.ctxStart = new Label();
        this.statesStart = new Label();
        // The cleanup labels exist only under TT.config.lH; declareLocals and emitInit test the
        // same flag before using them.
        this.cleanupStart = TT.config.lH? new Label() : null;
        this.cleanupEnd = TT.config.lH? new Label() : null;
        // Resolved once; emitInit uses its key and strength, and emitPop uses its strength to pick
        // the pop method.
        this.ctxInfo = ReferenceStrengthUtil.resolveReference(flags, this.methodInfo);
        // Each type has one fixed slot that is never replaced, so every entry of that type
        // allocates from it.
        this.intSlot = new LocalSlot(LTF.INT_TYPE, -1, this.startLabel);
        this.objectSlot = new LocalSlot(LTF.OBJECT_TYPE, -1, this.startLabel);
        this.longSlot = new LocalSlot(LTF.LONG_TYPE, -1, this.startLabel);
        this.floatSlot = new LocalSlot(LTF.FLOAT_TYPE, -1, this.startLabel);
        this.doubleSlot = new LocalSlot(LTF.DOUBLE_TYPE, -1, this.startLabel);
    }

    @Override
    public final MethodFrameLayout getMethodInfo() {
        return this.methodInfo;
    }

    @Override
    public final int getSlotCount() {
        // Matches the locals declared in declareLocals: 4 with TT.config.lH, otherwise 2.
        return TT.config.lH ? 4 : 2;
    }

    @Override
    public final void emitInit(final FrameEmittingMethodVisitor mv) {
        // The key goes in as a long constant, and the strength selects which LTF context-update
        // method taking (J)V is called.
        mv.visitLdcInsn(this.ctxInfo.getKey());
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", LTF.getCtxUpdateMethodName(this.ctxInfo.getStrengthValue()), "(J)V", false);
        String pushName;
        // Two flags pick the push method: hL with dSR gives nSP, hL alone nSPR, dSR alone nSPA,
        // and neither gives nSPAR.
        if (TT.config.hL) {
            pushName = TT.config.dSR? "nSP" : "nSPR";
        } else {
            pushName = TT.config.dSR? "nSPA" : "nSPAR";
        }

        mv.visitLdcInsn(this.frameId);
        // The push takes frameId and returns the int context id that every later emit method
        // loads.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", pushName, "(I)I", false);
        mv.visitMappedVarInsn(Opcodes.ISTORE, this.ctxIdLocal);
        // Each label follows its store, so each local's declared range starts only once it holds a
        // value.
        mv.visitLabel(this.ctxStart);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "gIS", "()[I", false);
        mv.visitMappedVarInsn(Opcodes.ASTORE, this.statesLocal);
        mv.visitLabel(this.statesStart);
        if (TT.config.lH) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "gLH", "()I", false);
            mv.visitMappedVarInsn(Opcodes.ISTORE, this.cleanupIdLocal);
            mv.visitLabel(this.cleanupStart);
            // The cleanup id from gLH is copied into cleanupCountLocal, so both locals start with
            // the same value.
            mv.visitMappedVarInsn(Opcodes.ILOAD, this.cleanupIdLocal);
            mv.visitMappedVarInsn(Opcodes.ISTORE, this.cleanupCountLocal);
            mv.visitLabel(this.cleanupEnd);
        }

        mv.visitLabel(this.startLabel);
        if (!TT.config.dRI) {
            String frameOwner = FrameFinder.getHolderClass(this.frameId);
            if (frameOwner != null) {
                // Unlike the $m call made for a full frame, this $dm method takes no frame
                // argument.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, frameOwner, "$dm" + FrameFinder.getMethodSuffix(this.frameId), "()V", false);
            } else if (RecordingClassGenerator.publishedNames.put(this.methodInfo.getOwner(), RecordingClassGenerator.PRESENT) == null) {
                // Reached only on the first put for an owner, since put returns null just then, so
                // the error is logged once per owner.
                LoggerUtil.error("ERROR: Failed to generate instrumentation class for " + this.methodInfo.getOwner() + ";" + this.methodInfo.getName() + this.methodInfo.getDescriptor() + " (frameId = " + this.frameId + ")");
            }

        }
    }

    @Override
    public final void emitPop(final FrameEmittingMethodVisitor mv) {
        mv.visitMappedVarInsn(Opcodes.ILOAD, this.ctxIdLocal);
        // The pop receives the id that emitInit stored. Under TT.config.lH, rH then gets the cleanup id
        // taken on entry.
        String popName = LTF.getPopMethodName(this.ctxInfo.getStrengthValue());
        // pnonctx takes only the id; any other pop name also takes the id plus
        // LTF.FRAME_ID_OFFSET.
        if (popName.equals("pnonctx")) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", popName, LTF.POP_ME_DESC, false);
        } else {
            // The context pops also take the unwind pointer to restore: the caller's id, one entry below.
            mv.visitMappedVarInsn(Opcodes.ILOAD, this.ctxIdLocal);
            mv.visitLdcInsn(LTF.FRAME_ID_OFFSET);
            mv.visitInsn(Opcodes.IADD);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", popName, LTF.POP_ME_LOCAL_HASH_DESC, false);
        }
        if (TT.config.lH) {
            mv.visitMappedVarInsn(Opcodes.ILOAD, this.cleanupIdLocal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "rH", "(I)V", false);
        }
    }

    @Override
    public final void emitPushId(final FrameEmittingMethodVisitor mv) {
        mv.visitMappedVarInsn(Opcodes.ILOAD, this.ctxIdLocal);
        // Pushes one int, or two under TT.config.lH, so callers must expect a different stack depth per
        // setting.
        if(TT.config.lH) {
            mv.visitMappedVarInsn(Opcodes.ILOAD, this.cleanupCountLocal);
        }
    }

    @Override
    public final boolean emitSetCurrentId(final FrameEmittingMethodVisitor mv, final int currentId) {
        // Stores currentId into states[ctxId]; the stack before IASTORE is array, index, value,
        // and the method always returns true.
        mv.visitMappedVarInsn(Opcodes.ALOAD, this.statesLocal);
        mv.visitMappedVarInsn(Opcodes.ILOAD, this.ctxIdLocal);
        mv.visitLdcInsn(currentId);
        mv.visitInsn(Opcodes.IASTORE);
        return true;
    }

    @Override
    public final void declareLocals(final FrameEmittingMethodVisitor mv, final Label endLabels) {
        // Labels must be registered before addLocal can use them as range bounds.
        mv.addLabel(this.ctxStart);
        mv.addLabel(this.statesStart);
        if (TT.config.lH) {
            mv.addLabel(this.cleanupStart);
            mv.addLabel(this.cleanupEnd);
        }

        mv.addLabel(this.startLabel);
        mv.addLabel(endLabels);
        // The context id is scoped from ctxStart and the states array from statesStart, both
        // ending at endLabels.
        this.ctxIdLocal = mv.addLocal("$$_OO_sP", "I", null, this.ctxStart, endLabels);
        this.statesLocal = mv.addLocal("$$_OO_s", "[I", null, this.statesStart, endLabels);
        if (TT.config.lH) {
            // Declared only under TT.config.lH; otherwise these indices are never assigned.
            this.cleanupIdLocal = mv.addLocal("$$_OO_plh", "I", null, this.cleanupStart, endLabels);
            this.cleanupCountLocal = mv.addLocal("$$_OO_clh", "I", null, this.cleanupEnd, endLabels);
        }

    }

    @Override
    public final void deactivate() {
        // Once deactivated, isActive reports false; nothing in this class sets it back to true.
        this.active = false;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    /**
     * A lite frame emits nothing on return and leaves the stack as it is.
     */
    @Override
    public final void emitReturn(final FrameEmittingMethodVisitor mv) {
    }

    @Override
    protected final String getTypeName() {
        return "LiteFrame";
    }

    @Override
    public final FrameSlot getIntEntry(final int frameSlotIndex) {
        return this.getEntry(frameSlotIndex, this.intSlot, 0);
    }

    @Override
    public final FrameSlot getFloatEntry(final int frameSlotIndex) {
        return this.getEntry(frameSlotIndex, this.floatSlot, 1);
    }

    @Override
    public final FrameSlot getLongEntry(final int frameSlotIndex) {
        return this.getEntry(frameSlotIndex, this.longSlot, 2);
    }

    @Override
    public final FrameSlot getDoubleEntry(final int frameSlotIndex) {
        return this.getEntry(frameSlotIndex, this.doubleSlot, 3);
    }

    @Override
    public final FrameSlot getObjectEntry(final int frameSlotIndex) {
        return this.getEntry(frameSlotIndex, this.objectSlot, 4);
    }

    /**
     * Entries are not cached: each call increments entryCounts[countIndex] and takes a fresh index
     * from the shared slot, so asking twice for the same frameSlotIndex gives two entries.
     */
    private FrameSlot getEntry(final int frameSlotIndex, final LocalSlot slot, final int countIndex) {
        ++this.entryCounts[countIndex];
        return new FrameSlot(slot, frameSlotIndex, slot.allocateIndex());
    }

    /**
     * Under TT.config.lH getSlotCount is 4, so with 3 arguments local 3 maps to 7.
     */
    @Override
    public final int mapLocalIndex(final int localIndex) {
        // Locals at or past the argument count shift by getSlotCount(); arguments keep their index.
        // Example: with 3 arguments and 2 slots, local 3 maps to 5.
        return localIndex >= this.methodInfo.arguments.size() ? localIndex + this.getSlotCount() : localIndex;
    }

    /**
     * Returns 0 unless declareLocals has assigned the index under TT.config.lH.
     */
    public final int getCleanupCountLocal() {
        return this.cleanupCountLocal;
    }

    private final Label ctxStart;
    private final Label statesStart;
    /**
     * ctxIdLocal and statesLocal hold local indices that declareLocals sets and the emit methods
     * load.
     */
    private int ctxIdLocal;
    private int statesLocal;
    private final Label cleanupStart;
    private final Label cleanupEnd;
    private int cleanupIdLocal;
    private int cleanupCountLocal;
    private final ReferenceStrength ctxInfo;
    private LocalSlot intSlot;
    private LocalSlot objectSlot;
    private LocalSlot longSlot;
    private LocalSlot floatSlot;
    private LocalSlot doubleSlot;
}
