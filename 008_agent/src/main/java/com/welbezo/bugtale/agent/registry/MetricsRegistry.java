/*
 * Keeps a map from string keys to RegistryEntry objects. addEntry replaces any entry already
 * stored under the same key, and getEntries returns the live map rather than a copy.
 */
package com.welbezo.bugtale.agent.registry;

import com.welbezo.bugtale.agent.instrument2.RegistryEntry;

import java.util.HashMap;
import java.util.Map;

public class MetricsRegistry {

    private final HashMap entries = new HashMap();

    public Map getEntries() {
        return this.entries;
    }

    public void addEntry(String input, long value, boolean flag) {
        this.entries.put(input, new RegistryEntry(value, flag));
    }
}
