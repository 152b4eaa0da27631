package com.welbezo.bugtale.agent.instrument2;

/**
 * One metric of MetricsRegistry: its value and flag.
 */
public final class RegistryEntry {

    private final long value;
    private final boolean flag;

    public RegistryEntry(long value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
