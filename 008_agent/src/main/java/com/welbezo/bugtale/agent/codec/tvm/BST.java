package com.welbezo.bugtale.agent.codec.tvm;

import com.welbezo.bugtale.agent.LoggerUtil;

public class BST {

  /**
   * The size is a power of two, so MASK gives the index wrap.
   */
  private final static int TABLE_SIZE        = 1 << 10;
  private final static int MASK              = TABLE_SIZE - 1;
  private final static int MAX_RETRY_ATTEMPT = 16;
  /**
   * Zero marks an empty slot.
   */
  private static long[] bannedTable          = new long[TABLE_SIZE];

  /**
   * Replaces banned stack hashes, removing the old ones before adding the new ones.
   */
  public static void uSTTB(final long[] newBannedStacks,
                           final long[] oldBannedStacks,
                           final int minutes) {
    // Remove all old banned stacks
    unbanStackHashes(oldBannedStacks);
    // Add and track newly banned stacks
    banStackHashes(newBannedStacks, minutes);
  }

  /** Adds the stack hashes to the banned table; the duration is only logged. */
  private static void banStackHashes(final long[] stackHashes, final int delay) {
    if (stackHashes == null || stackHashes.length == 0) return;
    // Uses the same probe sequence as iB and unbanStackHashes, so a hash stays findable.
    for (int i = 0; i < stackHashes.length; i++) {
      final long hashToBan = stackHashes[i];
      // Probe the table starting at the hash index
      int attempt = 0;
      for (; attempt < MAX_RETRY_ATTEMPT; attempt++) {
        int modIndex = probeIndex(hashToBan, attempt);
        long boxedStackHash = bannedTable[modIndex];
        // Already present: stop without adding a second copy.
        if (boxedStackHash == hashToBan) break;
        if (boxedStackHash == 0) {
          bannedTable[modIndex] = hashToBan;
          LoggerUtil.info("BST: Banned StackHash: " + hashToBan
                             + " from FFL for " + delay + " minutes"
                             + ", at: " + modIndex);
          break;
        }
      }
      // All 16 probed slots held other hashes, so this hash is not banned.
      if (attempt == MAX_RETRY_ATTEMPT) {
        LoggerUtil.warn("BST: Exhausted attempts to blacklist stack hash: " + hashToBan);
      }
    }
  }

  /** Removes the stack hashes from the table. */
  private static void unbanStackHashes(final long[] stackHashes) {
    if (stackHashes == null || stackHashes.length == 0) return;
    for (int i = 0; i < stackHashes.length; i++) {
      final long hashToRemove = stackHashes[i];
      int attempt = 0;
      for (; attempt < MAX_RETRY_ATTEMPT; attempt ++) {
        int modIndex = probeIndex(hashToRemove, attempt);
        long boxedStackHash = bannedTable[modIndex];
        if (boxedStackHash == hashToRemove) {
          // Clearing leaves a hole, but iB still finds entries further along because it scans all
          // 16 slots.
          bannedTable[modIndex] = 0;
          break;
        }
      }
      if (attempt == MAX_RETRY_ATTEMPT) {
        LoggerUtil.warn("BST: Exhausted MAX_RETRY_ATTEMPTS while trying to remove stack hash: "
                               + hashToRemove);
      }
    }
  }

  /**
   * Returns true if the stack hash is in the banned table.
   */
  public static boolean iB(final long hash) {
    // Probe the table starting at the hash index
    for (int i = 0; i < MAX_RETRY_ATTEMPT; i++) {
      // Lookup does not stop at an empty slot, so it stays correct after removals.
      int modIndex = probeIndex(hash, i);
      long boxedStackHash = bannedTable[modIndex];
      if (boxedStackHash == hash) return true;
    }
    return false;
  }

  /**
   * Computes the probe index for open-addressed linear probing.
   * Probe 0 begins at the hash-derived index.
   * Probe 1..N performs standard linear probing.
   */
  private static int probeIndex(final long hash, final int attempt) {
    // Drops the lowest bit and keeps 10 bits: 0x1234 >>> 1 = 0x91A, & 0x3FF = 0x11A (282).
    int hIndex = ((int) (hash >>> 1)) & MASK;
    // Wraps around: start 1023 with attempt 2 gives index 1.
    return (hIndex + attempt) & MASK;
  }
}
