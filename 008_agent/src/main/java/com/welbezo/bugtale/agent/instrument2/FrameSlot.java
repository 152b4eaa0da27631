/*
 * Ties one frame value to the LocalSlot that holds it, keeping the value's position in the frame
 * and the index it got inside that slot. It emits the bytecode that writes the value into the
 * slot.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.TT;

public final class FrameSlot {
    /**
     * localIndex is the index allocated inside slot; liteFrame stays null until setLiteFrame
     * attaches one.
     */
    public FrameSlot(final LocalSlot slot, final int frameSlotIndex, final int localIndex) {
        this.slot = slot;
        this.frameSlotIndex = frameSlotIndex;
        this.localIndex = localIndex;
        this.liteFrame = null;
    }

    public final LocalSlot getSlot() {
        return this.slot;
    }

    public final int getLocalIndex() {
        return this.localIndex;
    }

    public final void setLiteFrame(final LiteFrame frame) {
        this.liteFrame = frame;
    }

    public final void emitLoad(final LocalsTrackingVisitor mv) {
        // Without TT.config.lM the value goes to the slot's field. With it, nothing is emitted unless a
        // LiteFrame has been attached.
        if (!TT.config.lM) {
            this.slot.emitStoreField(mv, this.frameSlotIndex, this.localIndex);
        } else {
            if (this.liteFrame != null) {
                this.slot.emitStoreInt(mv, this.frameSlotIndex, this.liteFrame.getCleanupCountLocal());
            }

        }
    }

    private final LocalSlot slot;
    private final int frameSlotIndex;
    private final int localIndex;
    private LiteFrame liteFrame;
}
