/*
 * Turns a string into a 64-bit hash with either a native routine or the Murmur3 hasher, as chosen
 * by TT.config.eNC. Any Throwable, including one from the native call, is logged and reported as
 * INVALID_HASH.
 */
package com.welbezo.bugtale.agent;

import com.welbezo.bugtale.agent.a.logging.TT;

public class UniversalHasher {
  public static final long INVALID_HASH = 0L;

  // Uses the native hash when enabled, otherwise Murmur3 with the native seed.
  public static long hash(String value) {
    long hash;

    try {
      hash = TT.config.eNC ? jniHash(value)
          : hashWithMurmur(value);
    } catch (Throwable throwable) {
      LoggerUtil.error("UH: Hash calculation for \"" + value + "\" failed: "
          + throwable.toString());
      return INVALID_HASH;
    }

    // A computed zero is still returned but is logged, since it equals INVALID_HASH and callers
    // cannot tell it apart from a failure.
    if (hash == INVALID_HASH) {
      LoggerUtil.warn("UH: Hash calculation for \"" + value
          + "\" ended up with invalid value: " + INVALID_HASH);
    }

    return hash;
  }

  private static native long jniHash(String value);

  private static long hashWithMurmur(String value) {
    return Murmur3_128Hasher.hash(Murmur3_128Hasher.NATIVE_SEED, value);
  }

  /**
   * Calls the native method once with null, outside the error handling in hash, so any failure
   * here reaches the caller.
   */
  public static void jniHashInit() {
    jniHash(null);
  }
}
