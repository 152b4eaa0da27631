package com.welbezo.bugtale.agent.codec.tvm;
import com.welbezo.bugtale.agent.a.logging.TT;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Limits concurrent exception reporting and the per-thread reporting rate.
 */
public class AdTh {
    
	/**
	 * Stores the earliest allowed ingestion time for each logical thread.
 	 * */
	private static volatile long[] threadNextAllowed;
    private static final long dayMillis = TimeUnit.DAYS.toMillis(1);

    /**
	 * Bounds concurrent in-flight ingestions.
 	 * */
    private static Semaphore concurrencyLimiter = null;

    public static void init(final int handleMapSize) {
        if (!TT.config.aT) return;
        // One slot per logical thread index, sized to half the handle map; threads whose hi$ falls
        // outside it are not rate-limited.
        threadNextAllowed = new long[handleMapSize / 2];
        concurrencyLimiter = new Semaphore(TT.config.mETU);
    }

	/**
 	* Attempts to acquire an ingestion slot.
	 *
 	* @return <code>true</code> if ingestion may proceed
 	*/
	public static boolean sah() {
		if (!TT.config.aT) return true;
		// Calls made before init leave the limiter unset and always proceed.
		if (concurrencyLimiter == null || threadNextAllowed == null) return true;

		// The permit is taken first, so a refused permit never spends the thread's rate quota.
		if (!concurrencyLimiter.tryAcquire()) {
			return false;
		}

		if (!withinRateLimit()) {
			concurrencyLimiter.release();
			return false;
		}

		// A true result here must be paired with exactly one rls().
		return true;
	}

	/**
 	* Releases a previously acquired ingestion slot.
 	*/
	public static void rls() {
		if (!TT.config.aT) return;
		if (concurrencyLimiter == null) return;
		concurrencyLimiter.release();
	}

	/**
 	* Enforces a per-thread daily ingestion rate.
 	*/
	private static boolean withinRateLimit() {
		final int perDay = TT.config.mSPD;
		// Zero or a negative mSPD turns the rate limit off.
		if (perDay <= 0) return true;

		final int threadIndex = Thread.currentThread().hi$;
		if (threadIndex < 0 || threadIndex >= threadNextAllowed.length) return true;

		long next = threadNextAllowed[threadIndex];
		long now = System.currentTimeMillis();
		if (next > now) {
			return false;
		}

		// Not synchronized; concurrent callers may both pass.
		long updated = now + (dayMillis / perDay);
		threadNextAllowed[threadIndex] = updated;
		return true;
	}

}
