package com.welbezo.bugtale.util.shortkey;

import java.util.Base64;

/**
 * Base64 for short keys in URL paths: the URL-safe alphabet ('-' and '_') without padding.
 */
public class ShortKeyBase64 {

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    public static String encode(byte[] bytes) {
        return ENCODER.encodeToString(bytes);
    }
}
