/*
 * Wraps another TokenBucket and runs its start and take under one private lock, so the inner
 * refill-and-take sequence executes for one caller at a time.
 */
package com.welbezo.common.util.throttling.bucket;

public class ThreadSafeTokenBucket implements TokenBucket {
    private final TokenBucket internalBucket;
    private final Object mutex;

    static ThreadSafeTokenBucket create(TokenBucket internalBucket) {
        return new ThreadSafeTokenBucket(internalBucket);
    }

    private ThreadSafeTokenBucket(TokenBucket internalBucket) {
        this.internalBucket = internalBucket;
        this.mutex = new Object();
    }

    @Override
    public TokenBucket start() {
        synchronized (mutex) {
            internalBucket.start();
        }
        // Returns the wrapper rather than the inner bucket, so chained calls stay synchronized.
        return this;
    }

    @Override
    public boolean take(long requestedTokens) {
        synchronized (mutex) {
            return internalBucket.take(requestedTokens);
        }
    }
}
