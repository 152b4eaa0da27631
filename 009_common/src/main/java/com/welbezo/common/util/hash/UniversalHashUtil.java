/*
 * Turns strings and byte arrays into 64-bit hashes with Guava's seeded 128-bit Murmur3 function,
 * and converts between longs and 8-byte little-endian arrays. Strings are encoded as US-ASCII
 * before hashing. getHash keeps the first 8 digest bytes, while getXorHash folds all 16 bytes by
 * XOR-ing the two halves. UniversalHasher uses the long/byte helpers to pack its inputs and
 * symbols, so their byte order must stay fixed or stored hashes and symbols stop matching.
 */
package com.welbezo.common.util.hash;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

public class UniversalHashUtil {

    /**
     * Changing the seed changes every hash value produced.
     */
    private static final int SEED = 21122112;
    private static final HashFunction hashFunction;

    static {
        hashFunction = Hashing.murmur3_128(SEED);
    }

    static byte[] getLongBytes(long value) {
        return getLongBytes(value, new byte[Long.BYTES], 0);
    }

    /**
     * Writes little-endian: bytes[offset] gets the lowest 8 bits and bytes[offset+7] the highest,
     * so 0x0102030405060708 gives 08 07 06 05 04 03 02 01. The array needs 8 bytes from offset
     * onward, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static byte[] getLongBytes(long value, byte[] bytes, int offset) {
        bytes[7 + offset] = (byte) ((value >>> 56) & 0xFF);
        bytes[6 + offset] = (byte) ((value >>> 48) & 0xFF);
        bytes[5 + offset] = (byte) ((value >>> 40) & 0xFF);
        bytes[4 + offset] = (byte) ((value >>> 32) & 0xFF);
        bytes[3 + offset] = (byte) ((value >>> 24) & 0xFF);
        bytes[2 + offset] = (byte) ((value >>> 16) & 0xFF);
        bytes[1 + offset] = (byte) ((value >>> 8) & 0xFF);
        bytes[0 + offset] = (byte) ((value >>> 0) & 0xFF);
        return bytes;
    }

    static long getBytesLong(byte[] bytes) {
        return getBytesLong(bytes, 0);
    }

    private static long getBytesLong(byte[] bytes, int offset) {
        // Masking with 0xFF after widening stops sign extension. Without it, byte -1 would become
        // a long with all 64 bits set and wipe out the higher bytes in the OR.
        long result = ((long) bytes[7 + offset] & 0xFF) << 56
                |    ((long) bytes[6 + offset] & 0xFF) << 48
                |    ((long) bytes[5 + offset] & 0xFF) << 40
                |    ((long) bytes[4 + offset] & 0xFF) << 32
                |    ((long) bytes[3 + offset] & 0xFF) << 24
                |    ((long) bytes[2 + offset] & 0xFF) << 16
                |    ((long) bytes[1 + offset] & 0xFF) <<  8
                |    ((long) bytes[0 + offset] & 0xFF) <<  0;

        return result;
    }

    public static long getXorHash(String value) {
        byte[] resultBytes = getHashBytes(value);

        // The 16-byte digest is read as two little-endian longs, at offsets 0 and 8.
        long p1 = getBytesLong(resultBytes, 0);
        long p2 = getBytesLong(resultBytes, 8);

        return p1 ^ p2;
    }

    static long getHash(String value) {
        byte[] resultBytes = getHashBytes(value);
        // Reads only the first 8 digest bytes, so this value generally differs from getXorHash for
        // the same input.
        long result = getBytesLong(resultBytes);
        return result;
    }

    static long getHash(byte[] value) {
        byte[] resultBytes = getHashBytes(value);
        long result = getBytesLong(resultBytes);
        return result;
    }

    private static byte[] getHashBytes(String value) {
        byte[] origBytes;
        try {
            // Characters outside ASCII become the charset's replacement byte, so strings that
            // differ only in such characters hash the same. The checked exception for the named
            // charset is rethrown unchecked.
            origBytes = value.getBytes("US-ASCII");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return getHashBytes(origBytes);
    }

    private static byte[] getHashBytes(byte[] bytes) {
        HashCode hashResult = hashFunction.hashBytes(bytes);

        byte[] resultBytes = hashResult.asBytes();
        return resultBytes;
    }

}
