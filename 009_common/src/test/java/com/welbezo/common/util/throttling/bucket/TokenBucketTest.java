/*
 * Checks a synchronized token bucket: taking 4 is refused, the refused take spends nothing so 3
 * can follow, and negative counts throw.
 */
package com.welbezo.common.util.throttling.bucket;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TokenBucketTest {
    @Test
    void refillIsCappedAndRefusedTakeKeepsTokens() throws Exception {
        TokenBucket bucket = TokenBucketFactory.synchronize(TokenBucketFactory.create(3, 1000));
        Thread.sleep(5);
        // Even after the short sleep, 4 tokens must not be available.
        assertFalse(bucket.take(4));
        assertTrue(bucket.take(3));
        assertThrows(IllegalArgumentException.class, () -> bucket.take(-1));
        assertThrows(IllegalArgumentException.class, () -> TokenBucketFactory.create(-1, 1));
    }
}
