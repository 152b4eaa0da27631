/*
 * Keeps a token count in plain fields. Each take first credits tokensPerMilli for every
 * millisecond since the previous call, caps the count at maxTokens, then grants the request only
 * if enough tokens remain. The bucket starts empty, so tokens appear only once time passes.
 */
package com.welbezo.common.util.throttling.bucket;

/**
 * Не потокобезопасный (!!!) но производительный токенный бакет
 * for internal use only
 *
 */
public class FastTokenBucket implements TokenBucket {
    private final long maxTokens;
    private final long tokensPerMilli;
    private volatile long numTokens;
    private volatile long lastAccessTime;

    /**
     * A zero rate is accepted and yields a bucket that never refills.
     */
    static FastTokenBucket create(long maxTokens, long tokensPerMilli) {
        if (maxTokens < 0) {
            throw new IllegalArgumentException("Max tokens must not be negative");
        }
        if (tokensPerMilli < 0) {
            throw new IllegalArgumentException("Tokens per millisecond must not be negative");
        }
        return new FastTokenBucket(maxTokens, tokensPerMilli);
    }

    private FastTokenBucket(long maxTokens, long tokensPerMilli) {
        this.maxTokens = maxTokens;
        this.tokensPerMilli = tokensPerMilli;
        start();
    }

    @Override
    public FastTokenBucket start() {
        numTokens = 0;
        lastAccessTime = now();
        return this;
    }

    @Override
    public boolean take(long requestedTokens) {
        if (requestedTokens < 0) {
            throw new IllegalArgumentException("Reqeusted tokens must not be negative");
        }

        long prevTime = lastAccessTime;
        long curTime = now();
        // The access time moves forward even when the take fails, so each elapsed millisecond is
        // credited once.
        lastAccessTime = curTime;
        long newTokens = tokensPerMilli * (curTime - prevTime);
        // With max 10 and rate 2, 3 ms after an empty bucket the count is 6, and take(4) leaves 2.
        numTokens = Math.min(maxTokens, numTokens + newTokens);
        // The grant is all-or-nothing: a refusal takes no tokens.
        if (numTokens < requestedTokens) {
            return false;
        }
        numTokens -= requestedTokens;
        return true;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

}
