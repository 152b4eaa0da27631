/*
 * Keeps a per-thread stack of Throttler copies in which position marks the top, and entries above
 * it are kept for reuse. Pushing an id that matches the entry just above the top only moves
 * position, so repeatedly pushing and popping the same id keeps one Throttler and its cycle count.
 */
package com.welbezo.bugtale.service.throttling;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class ThrottlersStack {

    private final List<Throttler> stack = Lists.newArrayList();
    private int position = -1;

    public void push(String id, Map<String, Throttler> throttlerPrototypes) {

        Throttler next = get(position + 1);
        if (next != null && id.equals(next.getId())) {
            position++;
            return;
        }

        Throttler throttlerPrototype = throttlerPrototypes.get(id);
        if (throttlerPrototype == null) {
            // An id without a rule gets a copy of the NOP prototype, whose zero cycle never
            // sleeps.
            throttlerPrototype = Throttler.NOP_PROTOTYPE;
        }

        // Clones so that each stack owns its own counter and the shared prototype is never
        // changed.
        add(throttlerPrototype.clone());

    }

    public void pop() {
        // Popping an empty stack is silently ignored
        if (position >= 0) {
            position--;
        }
    }

    public Throttler peek() {
        return get(position);
    }

    private Throttler get(int i) {
        if (i < 0 || i >= stack.size()) {
            return null;
        }
        return stack.get(i);
    }

    private void add(Throttler throttler) {
        position++;
        // Overwrites the slot above the top when one exists; with [A, B] at position 0, pushing C
        // moves position to 1 and replaces B.
        if (position < stack.size()) {
            stack.set(position, throttler);
        } else {
            stack.add(throttler);
        }
    }

    @Override
    public String toString() {
        return "pos = " + position + ", " + stack;
     }

}
