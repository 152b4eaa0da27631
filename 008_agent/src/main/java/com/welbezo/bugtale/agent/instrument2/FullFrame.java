/*
 * Builds the bytecode for a method's frame object and maps the method's locals onto frame storage.
 * Entries are requested by type and index. Each type fills first from a default slot backed by the
 * frame local itself, then from overflow LocalSlots kept in allSlots, and each overflow slot gets
 * a local of its own. declareLocals has to run before the emit methods because it assigns
 * frameLocal and the slot local indices. Leaf frames use LeafFrame and LF2 and return null instead
 * of overflowing, native frames get a PlainFrame and skip slot setup, and all others use Frame and
 * F2.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public final class FullFrame extends AbstractFrame {
    public FullFrame(
            final int access,
            final String owner,
            final String name,
            final String descriptor,
            final int frameId,
            final ClassVersion classVersion,
            final int flags,
            final boolean isLeaf,
            final boolean isNative,
            final boolean isHitless) {
        super(access, owner, name, descriptor, frameId, classVersion, flags);
        this.intEntries = new ArrayList();
        this.floatEntries = new ArrayList();
        this.longEntries = new ArrayList();
        this.doubleEntries = new ArrayList();
        this.objectEntries = new ArrayList();
        this.allSlots = new ArrayList();
        // Each default slot is tied to frameLocal in declareLocals, so values kept there live in
        // the frame object rather than in an extra local.
        if (isLeaf) {
            this.defaultIntSlot = new LocalSlot(TT.tvmOperations.lfIntType(), -2, this.startLabel);
            this.defaultObjectSlot = new LocalSlot(TT.tvmOperations.lfObjectType(), -2, this.startLabel);
            this.defaultLongSlot = new LocalSlot(TT.tvmOperations.lfLongType(), -2, this.startLabel);
            this.defaultFloatSlot = new LocalSlot(TT.tvmOperations.lfFloatType(), -2, this.startLabel);
            this.defaultDoubleSlot = new LocalSlot(TT.tvmOperations.lfDoubleType(), -2, this.startLabel);
        } else {
            this.defaultIntSlot = new LocalSlot(TT.tvmOperations.fIntType(), -1, this.startLabel);
            this.defaultObjectSlot = new LocalSlot(TT.tvmOperations.fObjectType(), -1, this.startLabel);
            this.defaultLongSlot = new LocalSlot(TT.tvmOperations.fLongType(), -1, this.startLabel);
            this.defaultFloatSlot = new LocalSlot(TT.tvmOperations.fFloatType(), -1, this.startLabel);
            this.defaultDoubleSlot = new LocalSlot(TT.tvmOperations.fDoubleType(), -1, this.startLabel);
        }

        // New entries of each type draw from the current slot, which starts as the default and is
        // replaced by createSlot when it fills.
        this.currentIntSlot = this.defaultIntSlot;
        this.currentObjectSlot = this.defaultObjectSlot;
        this.currentLongSlot = this.defaultLongSlot;
        this.currentFloatSlot = this.defaultFloatSlot;
        this.currentDoubleSlot = this.defaultDoubleSlot;
        this.isLeaf = isLeaf;
        // A native frame starts inactive.
        this.active = !isNative;
        this.isNative = isNative;
        this.isHitless = isHitless;
    }

    @Override
    public final FrameSlot getIntEntry(final int frameSlotIndex) {
        // Int entries are counted in entryCounts[0]; float, long, double and object use indices 1
        // to 4 in the methods below.
        return this.getOrCreateEntry(frameSlotIndex, this.intEntries, this.currentIntSlot, TT.tvmOperations.ilType(), 0);
    }

    @Override
    public final FrameSlot getFloatEntry(final int frameSlotIndex) {
        return this.getOrCreateEntry(frameSlotIndex, this.floatEntries, this.currentFloatSlot, TT.tvmOperations.flType(), 1);
    }

    @Override
    public final FrameSlot getLongEntry(final int frameSlotIndex) {
        return this.getOrCreateEntry(frameSlotIndex, this.longEntries, this.currentLongSlot, TT.tvmOperations.llType(), 2);
    }

    @Override
    public final FrameSlot getDoubleEntry(final int frameSlotIndex) {
        return this.getOrCreateEntry(frameSlotIndex, this.doubleEntries, this.currentDoubleSlot, TT.tvmOperations.dlType(), 3);
    }

    @Override
    public final FrameSlot getObjectEntry(final int frameSlotIndex) {
        return this.getOrCreateEntry(frameSlotIndex, this.objectEntries, this.currentObjectSlot, TT.tvmOperations.olType(), 4);
    }

    @Override
    public final boolean isHitless() {
        return this.isHitless;
    }

    /**
     * Returns the cached entry for frameSlotIndex or makes one. The list is padded with nulls
     * first so the index exists: asking for index 3 on an empty list adds four nulls. A new entry
     * takes the next index in the current slot. When the slot answers -1, a leaf frame gets null
     * back, while any other frame opens a fresh slot, which becomes current, and allocates from
     * it.
     */
    private FrameSlot getOrCreateEntry(final int frameSlotIndex, final ArrayList entryList, LocalSlot currentSlot, final SlotDescriptor descriptor, final int countIndex) {
        for(int i = entryList.size(); i <= frameSlotIndex; ++i) {
            entryList.add(null);
        }

        // Under TT.config.tOLM, object-typed overflow slots are kept out of allSlots, so they get
        // no local of their own and no initialization in emitInit.
        boolean objectLocalMode = TT.config.tOLM && descriptor.getDescriptor().startsWith("L");
        LocalSlot slot = currentSlot;
        if (currentSlot == null) {
            slot = this.createSlot(descriptor, objectLocalMode);
        }

        FrameSlot entry = (FrameSlot)entryList.get(frameSlotIndex);
        if (entry == null) {
            int slotIndex = slot.allocateIndex();
            // A result of -1 means the slot has no free index left.
            if (slotIndex == -1) {
                if (this.isLeaf) {
                    return null;
                }

                slot = this.createSlot(descriptor, objectLocalMode);
                slotIndex = slot.allocateIndex();
            }

            entry = new FrameSlot(slot, frameSlotIndex, slotIndex);
            entryList.set(frameSlotIndex, entry);
            // Counted only on first creation; later requests for the same index return the same
            // entry without counting again.
            ++this.entryCounts[countIndex];
        }

        return entry;
    }

    private LocalSlot createSlot(final SlotDescriptor descriptor, final boolean objectLocalMode) {
        // allSlots.size() is read before any add, so the first slot created gets 0 as its second
        // LocalSlot argument.
        LocalSlot slot = new LocalSlot(descriptor, this.allSlots.size());
        if (!objectLocalMode) {
            this.allSlots.add(slot);
        }

        // The descriptor's first character picks which current-slot field moves to the new slot;
        // any other letter leaves all five as they were.
        switch(descriptor.getDescriptor().charAt(0)) {
            case 'D':
                this.currentDoubleSlot = slot;
                break;
            case 'F':
                this.currentFloatSlot = slot;
                break;
            case 'I':
                this.currentIntSlot = slot;
                break;
            case 'J':
                this.currentLongSlot = slot;
                break;
            case 'L':
                this.currentObjectSlot = slot;
                break;
            default:
                break;
        }

        return slot;
    }

    @Override
    public final int getSlotCount() {
        // One frame local plus one local per overflow slot, matching what declareLocals adds: two
        // overflow slots give 3.
        return 1 + this.allSlots.size();
    }

    @Override
    public final int getLocalCount() {
        // Counts only overflow slots, without the frame local.
        return this.allSlots.size();
    }

    @Override
    public final void emitInit(final FrameEmittingMethodVisitor mv) {
        if (this.isNative) {
            // A native frame gets only a PlainFrame; no id, key or slot setup is involved.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/PlainFrame", "newPlainFrame", "()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/PlainFrame;", false);
        } else if (!this.isLeaf) {
            // The frame id, a long key and an int strength are pushed in that order to match the
            // (IJI) descriptor.
            ReferenceStrength ref = ReferenceStrengthUtil.resolveReference(this.flags, this.methodInfo);
            mv.visitLdcInsn(this.frameId);
            mv.visitLdcInsn(ref.getKey());
            mv.visitLdcInsn(ref.getStrengthValue());
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/Frame", this.isHitless ? "newHitlessFrame" : "newFrame", "(IJI)Lcom/welbezo/bugtale/agent/runtime/hooks/v2/Frame;", false);
            // The factory returns the Frame that FC.instance made, an F2 once LocalsFrameGen has run.
            mv.visitTypeInsn(Opcodes.CHECKCAST, "com/welbezo/bugtale/agent/runtime/hooks/v2/F2");
        } else {
            // A leaf frame needs only its id; the result is cast to LF2, the type declareLocals
            // gives the leaf frame local.
            mv.visitLdcInsn(this.frameId);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LeafFrame", this.isHitless ? "leafFrameHitless" : "leafFrame", "(I)Lcom/welbezo/bugtale/agent/runtime/hooks/v2/LeafFrame;", false);
            mv.visitTypeInsn(Opcodes.CHECKCAST, "com/welbezo/bugtale/agent/runtime/hooks/v2/LF2");
        }

        // The store comes before startLabel, so the frame local's range begins only after it has
        // been assigned.
        mv.visitMappedVarInsn(Opcodes.ASTORE, this.frameLocal);
        mv.visitLabel(this.startLabel);
        if (!this.isNative) {
            if (!this.isLeaf && !TT.config.dRI) {
                // When a holder class exists for this frame id, its static $m method with the
                // frame's suffix receives the new F2.
                String frameOwner = FrameFinder.getHolderClass(this.frameId);
                if (frameOwner != null) {
                    mv.visitMappedVarInsn(Opcodes.ALOAD, this.frameLocal);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, frameOwner, "$m" + FrameFinder.getMethodSuffix(this.frameId), "(Lcom/welbezo/bugtale/agent/runtime/hooks/v2/F2;)V", false);
                } else if (RecordingClassGenerator.publishedNames.put(this.methodInfo.getOwner(), RecordingClassGenerator.PRESENT) == null) {
                    // Reached only when put returned null, which happens the first time an owner
                    // is added, so each owner's error is logged once.
                    LoggerUtil.error("ERROR: Failed to generate instrumentation class for " + this.methodInfo.getOwner() + ";" + this.methodInfo.getName() + this.methodInfo.getDescriptor() + " (frameId = " + this.frameId + ")");
                }
            }

            // Each overflow slot is initialized from the frame after the frame local has been
            // stored.
            for (LocalSlot slot : (ArrayList<LocalSlot>) this.allSlots) {
                slot.emitInitialize(mv, this.frameLocal);
            }

        }
    }

    @Override
    public final void emitPop(final FrameEmittingMethodVisitor mv) {
        // Loads the frame and calls exit on it; the ()V call leaves the stack as it was.
        mv.visitMappedVarInsn(Opcodes.ALOAD, this.frameLocal);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welbezo/bugtale/agent/runtime/hooks/v2/AbstractFrame", "exit", "()V", false);
    }

    @Override
    public final void emitPushId(final FrameEmittingMethodVisitor mv) {
        // The frame reference itself serves as the id: one stack entry.
        mv.visitMappedVarInsn(Opcodes.ALOAD, this.frameLocal);
    }

    @Override
    public final boolean emitSetCurrentId(final FrameEmittingMethodVisitor mv, final int currentId) {
        // Only non-native, non-leaf frames have intLocalCount (the current id) written; otherwise nothing is emitted
        // and false is returned.
        if(!this.isNative && !this.isLeaf) {
            mv.visitMappedVarInsn(Opcodes.ALOAD, this.frameLocal);
            mv.visitLdcInsn(currentId);
            mv.visitFieldInsn(Opcodes.PUTFIELD, "com/welbezo/bugtale/agent/runtime/hooks/v2/F2", "intLocalCount", "I");
            return true;
        }
        return false;
    }

    @Override
    public final void declareLocals(FrameEmittingMethodVisitor mv, Label endLabel) {
        // All labels must be registered before addLocal uses them as scope bounds.
        mv.addLabel(this.startLabel);

        for (LocalSlot slot : (ArrayList<LocalSlot>) this.allSlots) {
            mv.addLabel(slot.getLabel());
        }

        mv.addLabel(endLabel);
        if(this.isLeaf) {
            this.frameLocal = mv.addLocal("$$_OO_f0", "Lcom/welbezo/bugtale/agent/runtime/hooks/v2/LF2;", null, this.startLabel, endLabel);
        } else {
            this.frameLocal = mv.addLocal("$$_OO_f0", "Lcom/welbezo/bugtale/agent/runtime/hooks/v2/F2;", null, this.startLabel, endLabel);
        }

        // The default slots share the frame local, so their values are reached through the frame
        // object.
        this.defaultIntSlot.setLocalIndex(this.frameLocal);
        this.defaultObjectSlot.setLocalIndex(this.frameLocal);
        this.defaultLongSlot.setLocalIndex(this.frameLocal);
        this.defaultFloatSlot.setLocalIndex(this.frameLocal);
        this.defaultDoubleSlot.setLocalIndex(this.frameLocal);
        // Overflow locals are numbered from 1, so they are named $$_OO_l1, $$_OO_l2 and so on in
        // allSlots order.
        int localIndex = 1;

        for (LocalSlot slot : (ArrayList<LocalSlot>) this.allSlots) {
            String owner = slot.getSlotDescriptor().getOwner();
            Label start = slot.getLabel();
            // Each overflow local is typed as its slot descriptor's owner class and scoped from
            // that slot's label to endLabel; only slots already in allSlots get an index here.
            slot.setLocalIndex(mv.addLocal("$$_OO_l" + localIndex++, "L" + owner + ";", null, start, endLabel));
        }

    }

    @Override
    public final void emitReturn(final FrameEmittingMethodVisitor mv) {
        // Asks the inherited localsHelper for entry 0 as an Object; if none comes back nothing is
        // emitted, otherwise that entry's value is loaded.
        FrameSlot slot = this.localsHelper.getLocal(0, "Ljava/lang/Object;");
        if (slot == null) {
            return;
        }

        slot.emitLoad(mv);
    }

    @Override
    public final boolean discardsLocals() {
        // True when the parent discards locals or the frame is native; false only for a non-native
        // frame whose parent keeps them.
        return !super.discardsLocals() && !this.isNative ? false : true;
    }

    @Override
    protected final String getTypeName() {
        return this.isLeaf ? "LeafFrame" : "Frame";
    }

    /**
     * Entry lists are indexed by frame slot index and hold null wherever no entry was requested.
     */
    private final ArrayList intEntries;
    private final ArrayList floatEntries;
    private final ArrayList longEntries;
    private final ArrayList doubleEntries;
    private final ArrayList objectEntries;
    /**
     * Overflow slots in creation order; getSlotCount, declareLocals and emitInit all walk this
     * list.
     */
    private final ArrayList allSlots;
    private LocalSlot currentIntSlot;
    private LocalSlot currentFloatSlot;
    private LocalSlot currentLongSlot;
    private LocalSlot currentDoubleSlot;
    private LocalSlot currentObjectSlot;
    private LocalSlot defaultIntSlot;
    private LocalSlot defaultObjectSlot;
    private LocalSlot defaultLongSlot;
    private LocalSlot defaultFloatSlot;
    private LocalSlot defaultDoubleSlot;
    /**
     * Local index of the frame, assigned in declareLocals and read by every emit method.
     */
    private int frameLocal;
    private final boolean isLeaf;
    private final boolean isNative;
    private final boolean isHitless;
}
