package com.welbezo.common.util.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple provider for all your needs requiring generation of up-to-snuff random numbers
 */
public class RandomProvider {
    private static final Logger logger = LoggerFactory.getLogger(RandomProvider.class);

    /** Use this generator */
    private static final String SECURE_RANDOM_GENERATOR = "SHA1PRNG";

    /** Random objects are thread-safe, so share them among threads */
    private static final Object randomLock = new Object();
    private static volatile Random random;

    /** Generate a random long value */
    public static long randomizeLong() {
        return getRandom().nextLong();
    }

    /** Generate random bytes */
    public static void randomizeBytes(byte[] bytes) {
        getRandom().nextBytes(bytes);
    }

    /** Lazy-load a new {@link Random} */
    private static Random getRandom() {
        if (RandomProvider.random == null) {
            synchronized (RandomProvider.randomLock) {
                if (RandomProvider.random == null) {
                    RandomProvider.random = createRandom();
                }
            }
        }

        return random;
    }

    /** Initialize a new {@link Random} using a {@link SecureRandom} */
    private static Random createRandom() {
        try {
            return SecureRandom.getInstance(RandomProvider.SECURE_RANDOM_GENERATOR);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Error initializing SecureRandom", e);
            return new Random();
        }
    }
}
