/*
 * Encodes bytes as unpadded Base64 text over an alphabet that ends in '.' and '-' instead of '+'
 * and '/'. The static block precomputes every output character as a table lookup. Single-byte
 * tables give the first and last character of each three-byte group and the tail of a short final
 * group. Tables of 65536 entries, indexed by two adjacent bytes, give the two middle characters.
 * encode walks the input in groups of three, emitting four characters for each, and finishes a
 * leftover one or two bytes with two or three characters.
 */
package com.welbezo.bugtale.agent.encoding;

public class Base64Encoder {
    private static final char[] lead;
    private static final char[] pairLead;
    private static final char[] pairTail;
    private static final char[] lastChar;
    private static final char[] pairTable1;
    private static final char[] pairTable2;

    static {
        final char[] table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-".toCharArray();
        final int tableMask = table.length - 1;

        lead = new char[256];
        pairLead = new char[256];
        pairTail = new char[256];
        lastChar = new char[256];
        // Indexed by (first byte << 8) | second byte, so each middle character, which mixes bits
        // of two bytes, costs a single lookup.
        pairTable1 = new char[65536];
        pairTable2 = new char[65536];

        final byte[] lowTwoShifted = new byte[256];
        final byte[] highNibble = new byte[256];
        final byte[] lowNibbleShifted = new byte[256];
        final byte[] highTwo = new byte[256];

        for (int i = 0; i < 256; ++i) {
            lowTwoShifted[i] = (byte) ((i & 3) << 4);
            highNibble[i] = (byte) ((i >> 4) & 0xf);
            lowNibbleShifted[i] = (byte) ((i & 0xf) << 2);
            highTwo[i] = (byte) ((i >> 6) & 3);
            lead[i] = table[(byte) ((i >> 2) & tableMask)];
            pairLead[i] = table[lowTwoShifted[i]];
            pairTail[i] = table[lowNibbleShifted[i]];
            lastChar[i] = table[(byte) (i & tableMask)];
        }

        for (int i = 0; i < 256; ++i) {
            for (int j = 0; j < 256; ++j) {
                pairTable1[(i << 8) + j] = table[lowTwoShifted[i] | highNibble[j]];
                pairTable2[(i << 8) + j] = table[lowNibbleShifted[i] | highTwo[j]];
            }
        }
    }

    public static String encode(byte[] bytes, int length) {
        int byteInd = 0;
        int chInd = 0;
        // Sized for length*4/3 plus one, enough for the unpadded output: 4 bytes give 16/3 + 1 = 6
        // slots, filled by 4 + 2 characters.
        char[] chars = new char[((length << 2) / 3) + 1];
        while (byteInd < length - 2) {
            final int b0 = bytes[byteInd++] & 0xff;
            final int b1 = bytes[byteInd++] & 0xff;
            final int b2 = bytes[byteInd++] & 0xff;
            chars[chInd++] = lead[b0];
            chars[chInd++] = pairTable1[(b0 << 8) | b1];
            chars[chInd++] = pairTable2[(b1 << 8) | b2];
            chars[chInd++] = lastChar[b2];
        }
        if (byteInd + 1 == length) { // remaining byte count == 1
            final int b0 = bytes[byteInd] & 0xff;
            chars[chInd++] = lead[b0];
            chars[chInd++] = pairLead[b0];
        } else if (byteInd + 2 == length) { // remaining byte count == 2
            final int b0 = bytes[byteInd++] & 0xff;
            final int b1 = bytes[byteInd] & 0xff;
            chars[chInd++] = lead[b0];
            chars[chInd++] = pairTable1[(b0 << 8) | b1];
            chars[chInd++] = pairTail[b1];
        }
        return new String(chars, 0, chInd);
    }
}
