/*
 * Public entry point for 64-bit hashes and their text symbols. Strings and sequences of longs are
 * hashed through UniversalHashUtil. toSymbol turns a hash into the prefix plus the UniversalBase64
 * text of its 8 little-endian bytes, and fromSymbol turns that text back into the hash.
 */
package com.welbezo.common.util.hash;

public class UniversalHasher {

    private static final String UNIVERSAL_PREFIX = "U"; // magic marker


    public static long hash(String s) {
        return UniversalHashUtil.getHash(s);
    }

    public static long hash(long... longs) {
        // Each long takes 8 little-endian bytes in argument order, so hash(1, 2) and hash(2, 1)
        // hash different bytes. With no arguments, a zero-length array is hashed.
        byte[] bytes = new byte[longs.length * Long.BYTES];
        for (int i = 0; i < longs.length; i++) {
            UniversalHashUtil.getLongBytes(longs[i], bytes, i * Long.BYTES);
        }
        return UniversalHashUtil.getHash(bytes);
    }

    public static String toSymbol(String s) {
        return toSymbol(hash(s));
    }

    public static String toSymbol(long hash) {
        byte[] bytes = UniversalHashUtil.getLongBytes(hash);
        String encoded = UniversalBase64.encode(bytes);
        String result = UNIVERSAL_PREFIX + encoded;
        return result;
    }

    public static long fromSymbol(String value) {
        // Null, empty or unprefixed input is rejected with IllegalArgumentException before any
        // decoding.
        if (value == null || value.isEmpty()) throw new IllegalArgumentException();
        if (!value.startsWith(UNIVERSAL_PREFIX)) throw new IllegalArgumentException(value);
        String encoded = value.substring(UNIVERSAL_PREFIX.length());
        byte[] data = UniversalBase64.decode(encoded);
        long result = UniversalHashUtil.getBytesLong(data);
        return result;
    }

}
