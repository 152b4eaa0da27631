/*
 * Holds the per-method state shared by the frame models that a method visitor drives: the method
 * layout, a frame id, a locals helper built around this frame, a start label and counters of the
 * entries handed out per value type. Subclasses supply the bytecode. Their declareLocals assigns
 * the local indices that emitInit, emitPushId, emitSetCurrentId, emitPop and emitReturn later load
 * and store, so it must run before those. The defaults here give no entries (null), no index
 * mapping (-1) and no local count (-1).
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public abstract class AbstractFrame {
    protected final MethodFrameLayout methodInfo;
    protected final int frameId;
    protected final LocalVariableTable localsHelper;
    protected final Label startLabel;
    private ClassVersion classVersion;
    protected final int flags;
    /**
     * The subclass entry getters index this as 0 int, 1 float, 2 long, 3 double and 4 object; here
     * only toString reads it.
     */
    protected int[] entryCounts;
    protected boolean active;

    public AbstractFrame(
            final int access,
            final String owner,
            final String name,
            final String descriptor,
            final int frameId,
            final ClassVersion classVersion,
            final int flags) {
        this.methodName = name;
        this.methodDesc = descriptor;
        this.methodInfo = new MethodFrameLayout(access, name, owner, descriptor);
        this.frameId = frameId;
        this.localsHelper = new LocalVariableTable(this);
        this.startLabel = new Label();
        this.entryCounts = new int[5];
        this.classVersion = classVersion;
        this.flags = flags;
        // Frames start active; FullFrame sets this back to false for native methods.
        this.active = true;
    }

    public final int getFrameId() {
        return this.frameId;
    }

    public MethodFrameLayout getMethodInfo() {
        return this.methodInfo;
    }

    public FrameSlot getIntEntry(final int frameSlotIndex) {
        return null;
    }

    public FrameSlot getFloatEntry(final int frameSlotIndex) {
        return null;
    }

    public FrameSlot getLongEntry(final int frameSlotIndex) {
        return null;
    }

    public FrameSlot getDoubleEntry(final int frameSlotIndex) {
        return null;
    }

    public FrameSlot getObjectEntry(final int frameSlotIndex) {
        return null;
    }

    public boolean isHitless() {
        return false;
    }

    public abstract int getSlotCount();

    public abstract void emitInit(final FrameEmittingMethodVisitor mv);

    public abstract void emitPop(final FrameEmittingMethodVisitor mv);

    public abstract void emitPushId(final FrameEmittingMethodVisitor mv);

    public abstract boolean emitSetCurrentId(final FrameEmittingMethodVisitor mv, final int currentId);

    public final String getKey() {
        return keyOf(this.methodName, this.methodDesc);
    }

    public final LocalVariableTable getLocalsHelper() {
        return this.localsHelper;
    }

    /**
     * Every index maps to -1 here; LiteFrame overrides this with a real shift.
     */
    public int mapLocalIndex(final int localIndex) {
        return -1;
    }

    /**
     * Joins the two parts with "##", e.g. run and ()V give run##()V.
     */
    public static String keyOf(final String methodName, final String methodDesc) {
        return methodName + "##" + methodDesc;
    }

    @Override
    public String toString() {
        // Prints the five counters in index order, e.g. a frame with two int entries and one
        // object entry shows [I: 2] and [O: 1].
        return this.getTypeName() + " contents: [I: " + this.entryCounts[0] + "] [F: " + this.entryCounts[1] + "] [L: " + this.entryCounts[2] + "] [D: " + this.entryCounts[3] + "] [O: " + this.entryCounts[4] + "]";
    }

    protected abstract String getTypeName();

    public abstract void declareLocals(final FrameEmittingMethodVisitor mv, final Label endLabel);

    public void deactivate() {
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    public abstract void emitReturn(final FrameEmittingMethodVisitor mv);

    public boolean discardsLocals() {
        return this.classVersion.shouldDiscardLocals();
    }

    /**
     * Gives -1 when the class version discards locals and 0 otherwise; the flag is read again on
     * each call.
     */
    public final int getDiscardOffset() {
        return this.classVersion.shouldDiscardLocals() ? -1 : 0;
    }

    public int getLocalCount() {
        return -1;
    }

    /**
     * Set only by the constructor and read only by getKey.
     */
    private String methodName;
    private String methodDesc;
}
