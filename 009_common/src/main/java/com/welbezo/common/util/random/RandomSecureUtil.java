/*
 * Produces random strings of the requested length: it draws bytes from one shared SecureRandom,
 * Base64-encodes them and cuts the text to size.
 */
package com.welbezo.common.util.random;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

public class RandomSecureUtil {
    private static final SecureRandom random = new SecureRandom();
    private static final Base64 base64 = new Base64();
    private static int reseedCount = 0;

    public static String getRandomString(int size) {
        // Two bytes per wanted character always yields enough Base64 text to cut from, e.g. size
        // 10 gives 20 bytes and 28 characters.
        int bytesSize = size * 2;
        byte[] bytes = new byte[bytesSize];
        if (reseedCount++ > 10) {
            // After every eleven or so calls, the generator is reseeded from its own seed source.
            random.setSeed(random.generateSeed(size));
            reseedCount = 0;
        }
        random.nextBytes(bytes);
        String randomString = base64.encodeToString(bytes);
        return randomString.substring(0, size);
    }
}
