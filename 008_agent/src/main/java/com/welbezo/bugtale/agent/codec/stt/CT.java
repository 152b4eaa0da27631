/*
 * Keeps counters in a long[] stored on a LongStateHolder. The array holds one block of
 * AllocTag.MAX slots for each allocation kind before AT_COUNTERS_SEP, followed by five frame
 * slots. handleAllocation bumps one allocation slot. handleStats records the current stack depth
 * with its running max and min, or bumps a frame counter, and reports and resets the frame slots
 * periodically. Both methods do nothing unless TT.config.lAS is set, and both create the array
 * lazily through getLocalStats.
 */
package com.welbezo.bugtale.agent.codec.stt;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.runtime.hooks.v2.AllocTag;
import com.welbezo.bugtale.agent.instrument2.LongStateHolder;

public enum CT {
  // Allocation stats
  INSTANTIATION,
  REUSE,
  GLOBAL_REUSE,

  // Frames stats
  AT_COUNTERS_SEP,
  STACK_DEPTH,
  MAX_STACK_DEPTH,
  MIN_STACK_DEPTH,
  ALLOCATED_FRAMES,
  RELEASED_FRAMES;

  /**
   * Frame counters follow the allocation block of one row of AllocTag.MAX slots per allocation type; if
   * AllocTag.MAX were 4, STACK_DEPTH would sit at 3 * 4 = 12.
   */
  private static final int stackDepthIndex     = AT_COUNTERS_SEP.ordinal() * AllocTag.MAX;
  /**
   * Each frame slot sits at stackDepthIndex plus its distance from STACK_DEPTH: MAX_STACK_DEPTH at
   * +1, MIN_STACK_DEPTH at +2, ALLOCATED_FRAMES at +3 and RELEASED_FRAMES at +4.
   */
  private static final int maxStackDepthIndex  = stackDepthIndex + (MAX_STACK_DEPTH.ordinal() - STACK_DEPTH.ordinal());
  private static final int minStackDepthIndex  = stackDepthIndex + (MIN_STACK_DEPTH.ordinal() - STACK_DEPTH.ordinal());
  private static final int allocatedFramesIndex= stackDepthIndex + (ALLOCATED_FRAMES.ordinal() - STACK_DEPTH.ordinal());
  private static final int releasedFramesIndex = stackDepthIndex + (RELEASED_FRAMES.ordinal() - STACK_DEPTH.ordinal());

  public static final int MAX = CT.values().length;

  public static void handleAllocation(final LongStateHolder tls, final CT type, final AllocTag tag) {
    if (!TT.config.lAS) return;
    final long[] stats = getLocalStats(tls);
    // The type picks the row and the tag picks the column: with AllocTag.MAX of 4, REUSE with a
    // tag of ordinal 2 lands at 1 * 4 + 2 = 6.
    final int index = type.ordinal() * AllocTag.MAX + tag.ordinal();
    final long count = ++stats[index];

    // Every instantiation is logged with its running count, while REUSE and GLOBAL_REUSE are only
    // counted.
    if (type == INSTANTIATION) {
      LoggerUtil.info("Locals TLS stats: (T: " + type.toString()
                         + ", AT: " + tag.toString()
                         + ", C: " + count
                         + ", TID: " + Thread.currentThread().getId() + ")");
    }
  }

  public static void handleStats(final CT type, final LongStateHolder tls) {
    handleStats(type, tls, 0);
  }

  public static void handleStats(final CT type, final LongStateHolder tls, final long stackDepth) {
    if (!TT.config.lAS) return;
    final long[] stats = getLocalStats(tls);
    long count;
    if (type == CT.STACK_DEPTH) {
      // The max and min slots keep running extremes until the periodic report below sets both to
      // the current depth; in a fresh array both start at 0.
      stats[stackDepthIndex] = stackDepth;
      count = stackDepth;
      final long previousMax = stats[maxStackDepthIndex];
      stats[maxStackDepthIndex] = Math.max(stackDepth, previousMax);
      final long previousMin = stats[minStackDepthIndex];
      stats[minStackDepthIndex] = Math.min(stackDepth, previousMin);
    } else {
      // Increment one counter
      final int index = AT_COUNTERS_SEP.ordinal() * AllocTag.MAX + (type.ordinal() - AT_COUNTERS_SEP.ordinal() - 1);
      count = ++stats[index];
    }
    // On each 2500th allocated frame since the last reset, the frame slots are logged and reset,
    // so the counts and extremes cover one window; the depth slot itself is kept.
    if (type == CT.ALLOCATED_FRAMES && (count % 2500 == 0)) {
      final long currentStackDepth = stats[stackDepthIndex];
      final long tMaxStackDepth = stats[maxStackDepthIndex];
      stats[maxStackDepthIndex] = currentStackDepth;
      final long tMinStackDepth = stats[minStackDepthIndex];
      stats[minStackDepthIndex] = currentStackDepth;
      final long allocFrames = stats[allocatedFramesIndex];
      stats[allocatedFramesIndex] = 0;
      final long relFrames = stats[releasedFramesIndex];
      stats[releasedFramesIndex] = 0;
      LoggerUtil.info("Frame TLS stats: (SD: " + currentStackDepth
                         + ", MaxSD: " + tMaxStackDepth
                         + ", MinSD: " + tMinStackDepth
                         + ", A: " + allocFrames
                         + ", R: " + relFrames
                         + ", TID: " + Thread.currentThread().getId() + ")");
    }
  }

  private static long[] getLocalStats(final LongStateHolder tls) {
    long[] stats = tls.longValues;
    // The array is created on first use and kept on the holder, so later calls with the same
    // holder share its counts.
    if (stats == null) {
      // Sized for the allocation block plus one slot for each constant after AT_COUNTERS_SEP, i.e.
      // 3 * AllocTag.MAX + 5.
      stats = new long[CT.AT_COUNTERS_SEP.ordinal() * AllocTag.MAX
                       + (MAX - AT_COUNTERS_SEP.ordinal() - 1)];
      tls.longValues = stats;
    }
    return stats;
  }
}
