package com.welbezo.common.util.throttling.bucket;

/**
 * A token-bucket based throttler that has a maximum rate and maximum
 * number of available tokens. The number of available tokens is
 * increased according to the rate defined on initialization.
 *
 */
public interface TokenBucket {
    /**
     * Reset the number of tokens and set the last access time to the current time
     */
    public TokenBucket start();

    /**
     * Claim an amount of tokens.
     *
     * @param requestedTokens The number of toekns to claim. If this
     *                        number is negative an IllegalArgumentException will
     *                        be thrown.
     * @return Flag indicating success in or failure to claim the tokens.
     */
    public boolean take(long requestedTokens);
}
