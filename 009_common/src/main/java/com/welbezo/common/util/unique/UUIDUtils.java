package com.welbezo.common.util.unique;

import java.util.UUID;

/**
 * Utility to generate UUIDs
 *
 */
public class UUIDUtils {

    /**
     * Generate a UUID.
     * @return random UUID as a string
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Generate a safe UUID.
     * The returned UUID does not start with a digit and has its '-' replaced by '_'.
     * @return safe UUID as a string
     */
    public static String generateSafeUUID() {
        String candidate;
        // A random UUID's first hex digit is a letter (a-f) 6 times in 16, so this loop takes
        // about 16/6 ≈ 2.7 tries on average.
        do {
            candidate = generateUUID();
        } while (Character.isDigit(candidate.charAt(0)));

        return candidate.replace('-', '_');
    }

    /**
     * Generate UUID w/o hyphens.
     *
     * @return UUID without hyphens
     */
    public static String generateHyphenlessUUID() {
        return (generateUUID()).replace("-", "");
    }

    /**
     * Generate a UUID and return most significant bits as a long
     *
     * @return long containing most significant bits (positive value) of UUID
     */
    public static long generateLongUUID() {
        UUID uuid = UUID.randomUUID();

        // Clearing the sign bit keeps the result in 0..2^63-1, at the cost of one random bit.
        return uuid.getMostSignificantBits() & ( 0x7fffffffffffffffl);
    }
}
