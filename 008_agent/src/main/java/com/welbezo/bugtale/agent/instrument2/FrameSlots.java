package com.welbezo.bugtale.agent.instrument2;

import java.util.Arrays;

/**
 * The argument slots of one buffered event, as CH.l received them, lent to an EventWriter while
 * the event is dispatched.
 */
public final class FrameSlots {

    private Object[] slots;

    final void setSlots(Object[] slots) {
        this.slots = slots;
    }

    /**
     * A slot outside the event, or of no event, reads as null.
     */
    public final Object getSlot(int index) {
        if (slots == null || index < 0 || index >= slots.length) {
            return null;
        }
        return slots[index];
    }

    /**
     * The count slots from start on, as a new array.
     */
    public final Object[] copySlots(int start, int count) {
        Object[] copy = new Object[count];
        for (int i = 0; i < count; i++) {
            copy[i] = getSlot(start + i);
        }
        return copy;
    }

    public final void clearSlots() {
        slots = null;
    }
}
