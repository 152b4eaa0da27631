package com.welbezo.bugtale.agent.instrument2;

/**
 * Gives the local variable whose int value guards a hook injected into a method, or -1 when the
 * hook is not guarded.
 */
public abstract class AodiIndexResolver {

    public abstract int getLocalIndex(MethodContext context);

    public final int resolveSlot(MethodContext context) {
        return getLocalIndex(context);
    }
}
