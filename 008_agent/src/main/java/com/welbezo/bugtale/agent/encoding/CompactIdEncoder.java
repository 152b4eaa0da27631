/*
 * Packs a header byte, the two bytes of TKM.sUK and a long (and, in the sized variant, a size of
 * one to three bytes) into a short Base64 string. Both methods put four bits of
 * TimeTicker.elapsedTime / 1000 into the header and XOR every later byte with a key built from
 * those bits.
 */
package com.welbezo.bugtale.agent.encoding;

import com.welbezo.bugtale.agent.a.logging.TimeTicker;
import com.welbezo.bugtale.agent.runtime.tvm.TKM;

public class CompactIdEncoder {

    /**
     * Writes a header byte, then TKM.sUK (2 bytes) and l (8 bytes), both little-endian. Trailing
     * zero bytes are dropped. Every byte after the header is XORed with a key built from the
     * header's low four bits.
     */
    public static String encodeTimestamped(long l) {
        byte[] bytes = new byte[11];
        int offset = 0;
        byte time4bits = (byte) (TimeTicker.elapsedTime / 1000 & 0xf);
        // The low nibble of the key is time4bits and the high nibble is its complement, so
        // time4bits 0x3 gives the key 0xC3.
        byte xor = (byte) ((~time4bits << 4) | time4bits);
        bytes[offset++] = (byte) (0x80 | time4bits);
        bytes[offset++] = (byte) TKM.sUK;
        bytes[offset++] = (byte) (TKM.sUK >>> 8);
        int i = (int) l;
        bytes[offset++] = (byte) i;
        bytes[offset++] = (byte) (i >>> 8);
        bytes[offset++] = (byte) (i >>> 16);
        bytes[offset++] = (byte) (i >>> 24);
        i = (int) (l >>> 32);
        bytes[offset++] = (byte) i;
        bytes[offset++] = (byte) (i >>> 8);
        bytes[offset++] = (byte) (i >>> 16);
        bytes[offset++] = (byte) (i >>> 24);
        // The header always has bit 0x80 set, so trimming stops at offset 1 at the latest. A zero
        // l leaves at most the header and the TKM.sUK bytes.
        while (offset > 0 && bytes[offset - 1] == 0) {
            --offset;
        }
        // The loop starts at 1 so the header is left as it is and its low four bits can rebuild
        // the key.
        for (int j = 1; j < offset; ++j) {
            bytes[j] ^= xor;
        }
        return Base64Encoder.encode(bytes, offset);
    }

    public static String encodeTimestampedSized(long l, int size) {
        if (size <= 0) {
            return null;
        }
        int sizeInBits;
        // sizeInBits holds a byte count. For example, size 300 needs 2 bytes, which puts 0x20 into
        // bits 4-5 of the header.
        if (size < 256) {
            sizeInBits = 1;
        } else if (size < 65536) {
            sizeInBits = 2;
        } else if (size < 16777216) {
            sizeInBits = 3;
        } else {
            return null;
        }

        byte sizeBits = (byte) (sizeInBits << 4);

        byte[] bytes = new byte[14];
        int offset = 0;
        byte time4bits = (byte) (TimeTicker.elapsedTime / 1000 & 0xf);
        byte xor = (byte) ((~time4bits << 4) | time4bits);
        bytes[offset++] = (byte) (0x80 | sizeBits | time4bits);
        bytes[offset++] = (byte) TKM.sUK;
        bytes[offset++] = (byte) (TKM.sUK >>> 8);
        bytes[offset++] = (byte) size;
        bytes[offset++] = (byte) (size >>> 8);
        bytes[offset] = (byte) (size >>> 16);
        // This equals 3 + sizeInBits, so l starts right after the size bytes in use. With size 200
        // it starts at index 4 and overwrites the unused size bytes 4 and 5.
        offset = 6 - (3 - sizeInBits);
        int i = (int) l;
        bytes[offset++] = (byte) i;
        bytes[offset++] = (byte) (i >>> 8);
        bytes[offset++] = (byte) (i >>> 16);
        bytes[offset++] = (byte) (i >>> 24);
        i = (int) (l >>> 32);
        bytes[offset++] = (byte) i;
        bytes[offset++] = (byte) (i >>> 8);
        bytes[offset++] = (byte) (i >>> 16);
        bytes[offset++] = (byte) (i >>> 24);
        while (offset > 0 && bytes[offset - 1] == 0) {
            --offset;
        }
        for (int j = 1; j < offset; ++j) {
            bytes[j] ^= xor;
        }
        return Base64Encoder.encode(bytes, offset);
    }
}
