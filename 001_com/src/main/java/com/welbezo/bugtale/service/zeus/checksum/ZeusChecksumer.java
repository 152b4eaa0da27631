package com.welbezo.bugtale.service.zeus.checksum;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.welbezo.common.util.checksum.ChecksumCreator;
import com.welbezo.common.util.checksum.ClassChecksumer;
import com.welbezo.common.util.encoding.HexUtil;

/**
 * Maps plain (raw byte) checksums to logical checksums so that identical bytes skip the logical
 * computation. Both caches are static, bounded at 20,000 entries, and record stats for getStats.
 */
public class ZeusChecksumer {
	private static final long SEEN_CLASS_NAMES_SIZE = 20_000L;
	private static final long PLAIN_TO_LOGICAL_SIZE = 20_000L;
	
	private static final Cache<String, Boolean> seenClassNames = CacheBuilder.newBuilder()
			.maximumSize(SEEN_CLASS_NAMES_SIZE).recordStats().build();
	private static final Cache<String, String> plainToLogical = CacheBuilder.newBuilder()
			.maximumSize(PLAIN_TO_LOGICAL_SIZE).recordStats().build();
	
	/**
	 * Synchronized because the static caches are shared, and a lookup followed by a put must not
	 * interleave with another thread. The first time a class name is seen, the logical checksum is
	 * always computed, even if its plain checksum is already cached.
	 */
	public static synchronized String checksum(String className, byte[] classBytes) {
		String classLogicalChecksum;
		// Let's check if logical checksum calculation is worth it
		if (seenClassNames.getIfPresent(className) == null) {
			// It is worth it, so calculate the logical checksum and add it to all caches
			classLogicalChecksum = logicalChecksum(className, classBytes);
			// Seeds the plain-to-logical map so that later calls with the same bytes can take the
			// cached path.
			String plainChecksum = plainChecksum(classBytes);
			plainToLogical.put(plainChecksum, classLogicalChecksum);
			seenClassNames.put(className, true);
			return classLogicalChecksum;
		}
		
		// Not worth it, let's check if we happen to have logical for this plain, or calculate if needed
		String plainChecksum = plainChecksum(classBytes);
		// A miss here means the bytes differ from anything cached, or the entry was evicted by the
		// size bound.
		String cachedLogicalChecksum = plainToLogical.getIfPresent(plainChecksum);
		
		// Return cached logical if needed
		if (cachedLogicalChecksum != null) {
			return cachedLogicalChecksum;
		}
		
		// Calculate needed, which will be put in cache as it was just calculated
		classLogicalChecksum = logicalChecksum(className, classBytes);
		plainToLogical.put(plainChecksum, classLogicalChecksum);
		return classLogicalChecksum;
	}
	
	public static String getStats() {
		CacheStats seenClassNamesStats = seenClassNames.stats();
		CacheStats plainToLogicalStats = plainToLogical.stats();
		
		StringBuilder sb = new StringBuilder();
		sb.append("(plain2logical").append(", size: ").append(plainToLogical.size())
				.append(", hit: ").append(plainToLogicalStats.hitCount())
				.append(", miss: ").append(plainToLogicalStats.missCount())
				.append(", requests: ").append(plainToLogicalStats.requestCount())
				.append(", evicts: ").append(plainToLogicalStats.evictionCount()).append(")");
		sb.append(" (seen").append(", size: ").append(seenClassNames.size())
				.append(", hit: ").append(seenClassNamesStats.hitCount())
				.append(", miss: ").append(seenClassNamesStats.missCount())
				.append(", requests: ").append(seenClassNamesStats.requestCount())
				.append(", evicts: ").append(seenClassNamesStats.evictionCount()).append(")");
		
		return sb.toString();
	}
	
	private static String logicalChecksum(String className, byte[] classBytes) {
		return ClassChecksumer.checksumClass(className, classBytes);
	}
	
	private static String plainChecksum(byte[] classBytes) {
		return HexUtil.toHexString(ChecksumCreator.getPlainInstance().createChecksum(classBytes));
	}
}
