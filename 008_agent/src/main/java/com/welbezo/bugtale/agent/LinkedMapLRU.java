/*
 * Keeps a map capped at a fixed size by evicting the least recently accessed entry, because access
 * ordering moves each read or write to the end.
 */
package com.welbezo.bugtale.agent;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMapLRU extends LinkedHashMap {
  private final int maxEntries;

  public static Map create(int maxEntries) {
    return new LinkedMapLRU(16, 0.75F, maxEntries);
  }

  private LinkedMapLRU(int initialCapacity, float loadFactor, int maxEntries) {
    super(16, 0.75F, true);
    this.maxEntries = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry eldest) {
    // Checked after each insert. With a limit of 2, putting a and b, reading a, then putting c
    // evicts b.
    return (size() > maxEntries);
  }
}
