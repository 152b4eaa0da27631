/*
 * Computes a 128-bit MurmurHash3 of a string's ASCII bytes and exposes only the first 64-bit half
 * through hash. Bytes are buffered in tail and mixed in 16-byte blocks into the running state
 * words h1 and h2. finish and digest then fold in the final partial block and the total length.
 * Each instance is used once: it is built with a seed, updated, then finished.
 */
package com.welbezo.bugtale.agent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Murmur3_128Hasher {
  public static final int NATIVE_SEED = 21122112;
  /**
   * Holds pending bytes. Updates keep its position below one block, and the spare capacity lets
   * short inputs be buffered without mixing.
   */
  private final ByteBuffer tail =
      ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
  private long h1;
  private long h2;
  /**
   * Count of bytes mixed so far, folded into the final state.
   */
  private int length;

  public static long hash(int seed, String value) {
    byte[] ascii;

    try {
      ascii = value.getBytes("US-ASCII");
    } catch (UnsupportedEncodingException uee) {
      // This failure result of 0 equals UniversalHasher.INVALID_HASH.
      return 0;
    }

    return new Murmur3_128Hasher(seed).update(ascii).finish()[0];
  }

  private Murmur3_128Hasher(int seed) {
    this.h1 = seed;
    this.h2 = seed;
    this.length = 0;
  }

  private Murmur3_128Hasher update(byte[] input) {
    ByteBuffer b = ByteBuffer.wrap(input, 0, input.length)
        .order(ByteOrder.LITTLE_ENDIAN);

    // For example, a 10-byte input fits and stays buffered until processTail handles it as case
    // 10. A 20-byte input fits but leaves fewer than 8 free bytes, so one block is drained and 4
    // bytes remain.
    if (b.remaining() <= this.tail.remaining()) {
      this.tail.put(b);
      flushIfShort();
      return this;
    }

    // Tops the buffer up to exactly one block and mixes it, then mixes whole blocks straight from
    // the input and buffers the rest; a 40-byte input mixes two blocks and keeps 8 bytes.
    int bytesToWrite = BLOCK_SIZE_IN_BYTES - this.tail.position();

    for (int i = 0; i < bytesToWrite; i++) {
      this.tail.put(b.get());
    }

    drainBlocks();

    while (b.remaining() >= BLOCK_SIZE_IN_BYTES) {
      mixBlock(b);
    }

    this.tail.put(b);
    return this;
  }

  private long[] finish() {
    drainBlocks();
    // After full blocks are drained, flipping makes the 1 to 15 leftover bytes readable from
    // position 0.
    this.tail.flip();

    if (this.tail.remaining() > 0) {
      processTail(this.tail);
      this.tail.position(this.tail.limit());
    }

    return digest();
  }

  private void mixBlock(ByteBuffer b) {
    long k1 = b.getLong();
    long k2 = b.getLong();
    mixWords(k1, k2);
    this.length += BLOCK_SIZE_IN_BYTES;
  }

  private static final int BLOCK_SIZE_IN_BYTES = 16;

  private static int toUnsigned(byte b) {
    return b & 0xFF;
  }

  private void mixWords(long k1, long k2) {
    this.h1 ^= mixK1(k1);
    this.h1 = Long.rotateLeft(this.h1, 27);
    // h1 uses the old h2, and h2 then uses the new h1, so the two halves must be updated in this
    // order.
    this.h1 += this.h2;
    this.h1 = this.h1 * 5L + 1390208809L;
    this.h2 ^= mixK2(k2);
    this.h2 = Long.rotateLeft(this.h2, 31);
    this.h2 += this.h1;
    this.h2 = this.h2 * 5L + 944331445L;
  }

  private void processTail(ByteBuffer b) {
    long k1 = 0L;
    long k2 = 0L;
    this.length += b.remaining();

    // The cases fall through, so every present byte is xored into its little-endian position:
    // bytes 0 to 7 go to k1 and bytes 8 to 14 to k2. The default cannot be reached because finish
    // calls this only with 1 to 15 bytes.
    switch (b.remaining()) {
      case 15:
        k2 ^= (long) toUnsigned(b.get(14)) << 48;
      case 14:
        k2 ^= (long) toUnsigned(b.get(13)) << 40;
      case 13:
        k2 ^= (long) toUnsigned(b.get(12)) << 32;
      case 12:
        k2 ^= (long) toUnsigned(b.get(11)) << 24;
      case 11:
        k2 ^= (long) toUnsigned(b.get(10)) << 16;
      case 10:
        k2 ^= (long) toUnsigned(b.get(9)) << 8;
      case 9:
        k2 ^= toUnsigned(b.get(8));
        k1 ^= b.getLong();
        break;
      case 8:
        k1 ^= b.getLong();
        break;
      case 7:
        k1 ^= (long) toUnsigned(b.get(6)) << 48;
      case 6:
        k1 ^= (long) toUnsigned(b.get(5)) << 40;
      case 5:
        k1 ^= (long) toUnsigned(b.get(4)) << 32;
      case 4:
        k1 ^= (long) toUnsigned(b.get(3)) << 24;
      case 3:
        k1 ^= (long) toUnsigned(b.get(2)) << 16;
      case 2:
        k1 ^= (long) toUnsigned(b.get(1)) << 8;
      case 1:
        k1 ^= toUnsigned(b.get(0));
        break;
      default:
        throw new AssertionError("Should never get here.");
    }

    this.h1 ^= mixK1(k1);
    this.h2 ^= mixK2(k2);
  }

  private long[] digest() {
    // Folding in the total length makes inputs that differ only by trailing zero bytes hash
    // differently.
    this.h1 ^= this.length;
    this.h2 ^= this.length;
    this.h1 += this.h2;
    this.h2 += this.h1;
    this.h1 = fmix64(this.h1);
    this.h2 = fmix64(this.h2);
    this.h1 += this.h2;
    this.h2 += this.h1;
    return new long[]{this.h1, this.h2};
  }

  private static long fmix64(long k) {
    k ^= k >>> 33;
    k *= -49064778989728563L;
    k ^= k >>> 33;
    k *= -4265267296055464877L;
    k ^= k >>> 33;
    return k;
  }

  private static long mixK1(long k1) {
    return Long.rotateLeft(-8663945395140668459L * k1, 31)
        * 5545529020109919103L;
  }

  private static long mixK2(long k2) {
    return Long.rotateLeft(5545529020109919103L * k2, 33)
        * -8663945395140668459L;
  }

  private void drainBlocks() {
    this.tail.flip();

    while (this.tail.remaining() >= 16) {
      mixBlock(this.tail);
    }

    // Compacting moves the unread bytes to the start and returns the buffer to write mode for
    // later puts.
    this.tail.compact();
  }

  private void flushIfShort() {
    // Drains only when fewer than 8 bytes of space remain, which means at least one full block is
    // buffered.
    if (this.tail.remaining() < 8) {
      drainBlocks();
    }
  }
}
