package com.welbezo.common.util.throttling.bucket;

public class TokenBucketFactory {
    public static TokenBucket create() {
        // Effectively uncapped, refilling 1 token per millisecond from an empty start.
        return create(Long.MAX_VALUE, 1);
    }

    /**
     * @param maxTokens Maximum number of tokens that may be taken without waiting time.
     * @param tokensPerMilli Number of tokens to be made available every millisecond
     * @return Newly initialized TokenBucket instance.
     */
    public static TokenBucket create(final long maxTokens, final long tokensPerMilli) {
        return FastTokenBucket.create(maxTokens, tokensPerMilli);
    }

    /**
     * @param tokenBucket The instance of unsyncronized TokenBucket
     * @return Newly initialized thread safe TokenBucket instance.
     */
    public static TokenBucket synchronize(final TokenBucket tokenBucket) {
        // The given bucket is wrapped, not copied; calls made on it directly bypass the lock.
        return ThreadSafeTokenBucket.create(tokenBucket);
    }
}
