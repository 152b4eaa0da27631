package com.welbezo.common.util.hash;

import java.io.ByteArrayOutputStream;

/**
 * Base64 over the alphabet A-Z, a-z, 0-9, '.', '-' with no padding, so the text is safe in names
 * and paths. The encoding follows the agent's Base64Encoder.
 */
public class UniversalBase64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-".toCharArray();
    private static final int[] VALUES = new int[128];

    static {
        for (int i = 0; i < VALUES.length; i++) {
            VALUES[i] = -1;
        }

        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    /**
     * Each three bytes give four characters; one leftover byte gives two and two give three.
     */
    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(((bytes.length << 2) / 3) + 1);

        for (int i = 0; i < bytes.length; i += 3) {
            int b0 = bytes[i] & 0xff;
            int b1 = (i + 1 < bytes.length) ? (bytes[i + 1] & 0xff) : 0;
            int b2 = (i + 2 < bytes.length) ? (bytes[i + 2] & 0xff) : 0;

            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 3) << 4) | (b1 >> 4)]);

            if (i + 1 < bytes.length) {
                sb.append(ALPHABET[((b1 & 0xf) << 2) | (b2 >> 6)]);
            }

            if (i + 2 < bytes.length) {
                sb.append(ALPHABET[b2 & 0x3f]);
            }
        }

        return sb.toString();
    }

    /**
     * Reverses encode. A character outside the alphabet, or a length that no encoding gives,
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        if (text.length() % 4 == 1) {
            throw new IllegalArgumentException("Bad length: " + text.length());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream((text.length() * 3) / 4);
        int buffer = 0;
        int bits = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = (c < VALUES.length) ? VALUES[c] : -1;

            if (value < 0) {
                throw new IllegalArgumentException("Bad character: " + c);
            }

            buffer = (buffer << 6) | value;
            bits += 6;

            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }

        return out.toByteArray();
    }
}
