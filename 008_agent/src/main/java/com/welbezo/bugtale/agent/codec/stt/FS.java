/*
 * Counts visits per frame id in a shared static map and dumps them to the log. iFC reads the
 * current count and stores count plus one. pFC copies the entries, sorts them from highest count
 * down, and logs a fixed-width table.
 */
package com.welbezo.bugtale.agent.codec.stt;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stats class that keeps track of how often each frame was visited.
 * */
public class FS {

  private static final String header           = String.format("%-12s Count", "FrameId");
  /**
   * Raw map whose keys are frame ids boxed as Integer and whose values are Long counts; pFC casts
   * to those types.
   */
  public static ConcurrentHashMap frameStats = new ConcurrentHashMap();

  public static void iFC(final int frameId) {
    // Determine frame visit count
    Long frameCountObj = (Long) frameStats.get(frameId);
    // A frame not yet in the map starts at 1, so the first visit of frame 7 stores 7 -> 1.
    long frameCount = (frameCountObj == null) ? 1 : frameCountObj.longValue() + 1;

    // Update the frame stats map
    frameStats.put(frameId, frameCount);
  }

  public static void pFC() {
    // Dump the frameStats map
    List list = new LinkedList(frameStats.entrySet());
    // Sorting works on a copy of the entries, so the map can keep changing while it is dumped.
    Collections.sort(list, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Sort backwards
        return ((Map.Entry)(o2)).getValue().hashCode() - ((Map.Entry)(o1)).getValue().hashCode();
      }
    });

    LoggerUtil.info("Frame visit statistics:");
    LoggerUtil.info(header);
    for (final Object obj : list) {
      Map.Entry entry        = (Map.Entry) obj;
      Integer frameId        = (Integer) entry.getKey();
      Long frameVisitedCount = (Long) entry.getValue();
      String logEntry        = String.format("%-12s %d", frameId, frameVisitedCount);
      LoggerUtil.info(logEntry);
    }
  }
}
