/*
 * Holds one on/off switch that starts disabled and changes only through enable and disable.
 */
package com.welbezo.bugtale.agent.instrument2;

public final class BooleanFlag {
    private boolean enabled = false;

    public final void disable() {
        enabled = false;
    }

    public final void enable() {
        enabled = true;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
