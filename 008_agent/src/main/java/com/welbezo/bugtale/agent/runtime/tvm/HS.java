/*
 * Counts hits per thread in small local hash tables and reconciles them with the shared table gT.
 * aH and aHL run on each hit: they may flag the thread for a frame fix, then hash the stack and
 * hit. processHit then counts the hash in the thread's local table (hCT$, or sHS$ while urgent)
 * and returns true when the hit needs native processing. rHC runs over all threads: it swaps each
 * local table for spareTable, waits for any in-flight write, marks the hashes in gT, resets stale
 * or requested hashes and returns summed counts. init must run first, since it sizes gT and the
 * other arrays.
 */
package com.welbezo.bugtale.agent.runtime.tvm;
import com.welbezo.bugtale.agent.a.logging.TimeTicker;
import com.welbezo.bugtale.agent.a.logging.TVMOperations;
import com.welbezo.bugtale.agent.codec.tvm.AdTh;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.a.logging.FFLOrigin;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.instrument2.ReferenceStrengthUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HS {

	/**
	 * Hit types are also used as indices into TVMOperations.hashSeeds in basicStackHash.
	 */
	public static final int EXCEPTION_HIT_TYPE = 0;
	public static final int XMEN_HIT_TYPE = 1;

	public static final int HIT_THROTTLER_COUNT = 10;

	/**
	 * With dL on, a hit can return true only when this counter is 0, 10, 20 and so on before the
	 * increment; all threads share the counter.
	 */
	public static int HIT_COUNTER = 0;

	public static final String AH_METHOD_NAME = "aH";
	public static final String AH_METHOD_DESC = "(Ljava/lang/Thread;IJLjava/lang/Throwable;)Z";

	/**
	 * Local tables hold 1024 (hash, count) pairs in 2048 longs, which is why addHash masks with
	 * 1023.
	 */
	public static final int LOCAL_TABLE_SIZE = 2048;

	private static final HashSet emptySet = new HashSet();

	private static int bucketCount;
	private static int bucketSize;
	private static int totalSlots;
	/**
	 * bucketCount buckets of bucketSize (hash, value) pairs; value 0 means not yet marked or
	 * hard-reset, and 1 means marked by rHC.
	 */
	public static long[] gT;
	/**
	 * rHC clears this and swaps it into a thread; afterwards it holds that thread's old table
	 * until the next swap clears it.
	 */
	private static long[] spareTable;
	/**
	 * Maps a hash to the wall-clock time rHC first saw it.
	 */
	private static final HashMap recentHashTimes = new HashMap();
	private static final HashMap hashCounts = new HashMap();
	/**
	 * Reused rHC output: slot 0 holds the entry count, then (hash, count) pairs; slots past the
	 * count keep data from earlier calls.
	 */
	private static long[] resultArray;

	private static final TakipiAgentLogger logger = new TakipiAgentLogger();

	public static void init() {
		int bucketIndex = 0;
		int[] bucketCounts = new int[] { 4096, 8192, 16384, 32768 };
		int[] bucketSizes = new int[] { 4, 4, 8, 8 };

		// tMM picks a size row, and any out-of-range value falls back to row 0.
		if ((bucketIndex = TT.config.tMM) < 0 ||
				bucketIndex >= bucketCounts.length) {
			bucketIndex = 0;
		}

		bucketCount = bucketCounts[bucketIndex];
		bucketSize = bucketSizes[bucketIndex];
		// Multiplication binds tighter than the shift, so row 0 gives 4096 * 4 * 2 = 32768 longs,
		// one hash and one value per slot.
		totalSlots = bucketCount * bucketSize << 1;
		spareTable = new long[LOCAL_TABLE_SIZE];
		gT = new long[totalSlots];

		// 1.5 times the slots plus one, made odd so the count slot is followed by whole pairs:
		// 32768 gives 49153, already odd.
		int resultSize = (int) (1.5 * totalSlots) + 1;
		resultSize = resultSize % 2 == 0 ? resultSize + 1 : resultSize;
		resultArray = new long[resultSize];

		TKM.init(totalSlots);
		AdTh.init(totalSlots);
	}

	public static int gTS() {
		return totalSlots;
	}

	public static boolean aH(Thread thread, int hitType, long tvmHash, Throwable exception) {
		recordException(thread, exception);
		// A hit is urgent while pST$ lies ahead of TimeTicker.elapsedTime. Urgent hits never return true.
		boolean urgent = thread.pST$ > 0 && thread.pST$ > TimeTicker.elapsedTime;

		// With dL on, nothing is hashed; hk$ is cleared and the throttle alone decides.
		if (TT.config.dL) {
			thread.hk$ = 0L;

			if (HIT_COUNTER++ % HIT_THROTTLER_COUNT == 0 && !urgent) {
				return true;
			}
			return false;

		} else {

			// No frames, a positive iFC$ or hitless frames drop the hit, and hk$ and hi$ record
			// that no slot was assigned.
			if (thread.f$ == null || (thread.iFC$ > 0) ||
					TT.tvmOperations.isHitless(thread.f$)) {
				
				thread.hk$ = 0L;
				thread.hi$ = -1;
				return false;
			} else {

				// With nBT on, no hits are counted; frames are fixed only when hCS$ is set, at
				// most once per 30000 ticks of elapsed time, tracked on the current thread.
				if (TT.config.nBT) {
					// A zero lFFLCT$ is set to now, so the first fix waits a full interval.
					if (Thread.currentThread().lFFLCT$ == 0L) {
						Thread.currentThread().lFFLCT$ = TimeTicker.elapsedTime;
					}
					
					long now = TimeTicker.elapsedTime;
					long fixDelay = now - Thread.currentThread().lFFLCT$;
					if (thread.hCS$ && fixDelay > 30000L) {
						Thread.currentThread().lFFLCT$ = now;
						TT.tvmOperations.fixFramesList(FFLOrigin.HS.ordinal(), thread);
						thread.hCS$ = false;
						thread.cSR$ = 0;
					}
					
					return false;
				} else {

					// Frames are fixed before hashing so the hash sees the corrected list; the fix
					// may leave f$ null, which drops the hit.
					if (thread.hCS$) {
						TT.tvmOperations.fixFramesList(FFLOrigin.HS.ordinal(), thread);
						thread.hCS$ = false;
						thread.cSR$ = 0;

						if (thread.f$ == null) {
							thread.hk$ = 0L;
							thread.hi$ = -1;
							return false;
						}
					}

					// The stack hash is stored in sh$ before the hit hash is computed, and is 0
					// when dSD is -1.
					thread.sh$ = currentStackHash(thread);
					long memHash = computeHitHash(thread, hitType, tvmHash);
					boolean forceNativeProcessing = processHit(thread, hitType, memHash, exception, urgent);

					// Urgent hits are still counted, in sHS$, but never request native processing.
					if (forceNativeProcessing && !urgent) {
						return true;
					}
					return false;
				}
			}
		}
	}

	/**
	 * Light variant driven by iSP$ and hSL; with nBT on it only records the exception.
	 */
	public static boolean aHL(Thread thread, int hitType, long tvmHash, Throwable exception) {
		recordException(thread, exception);
		if (TT.config.nBT) {
			return false;
		}

		boolean urgent = thread.pST$ > 0L && thread.pST$ > TimeTicker.elapsedTime;

		if (TT.config.dL) {
			thread.hk$ = 0L;

			if (HIT_COUNTER++ % HIT_THROTTLER_COUNT == 0 && !urgent) {
				return true;
			}
			return false;

		} else {
			if (thread.iSP$ == 0) {
				thread.hk$ = 0L;
				thread.hi$ = -1;
				return false;
			}

			thread.sh$ = lightStackHash(thread);
			// computeStackHash reads the sh$ set just above; a zero sh$ makes it hash from the
			// internal stack frames instead.
			long memHash = computeStackHash(thread, hitType, tvmHash);
			boolean forceNativeProcessing = processHit(thread, hitType, memHash, exception, urgent);

			if (forceNativeProcessing && !urgent)
				return true;
		}
		return false;
	}

	/**
	 * Sets hCS$ when the frame count, plus one if cIL$, exceeds the exception's stack depth: fLen$
	 * 5 with cIL$ against depth 5 gives 6 > 5. It is skipped while hCS$ is already set, and hL
	 * turns it off.
	 */
	private static void recordException(Thread thread, Throwable exception) {
		if (!TT.config.hL) {
			if (!thread.hCS$ && exception != null) {
				int depth = stackDepthOf(exception);
				thread.hCS$ = (thread.cIL$ ? 1 : 0) + thread.fLen$ > depth;
				if (thread.hCS$) {
					thread.cSR$ = 4;
				}
			}
		}
	}

	// first slot of the hash's bucket; every slot is a (hash, value) pair
	public static int cHI(long memHash) {
		// bucketCount is a power of two, so the mask keeps the low bits: with 4096 buckets of 4,
		// hash 4097 gives bucket 1 and slot 8.
		memHash &= (long)(bucketCount - 1);
		return (int) memHash * bucketSize << 1;
	}

	private static boolean processHit(Thread thread, int hitType,
									  long memHash, Throwable exception,
									  boolean urgent) {

		// hCT$wI$ gets a fresh nonzero index while the local table is written and is cleared
		// before every return, so waitForSwap can tell when a write is in flight.
		thread.hk$ = memHash;
		thread.hCT$gWI$++;
		thread.hCT$wI$ = thread.hCT$gWI$;

		// Tables are allocated on first use, and urgent hits are kept apart in sHS$.
		long[] hitHashes = urgent ? thread.sHS$ : thread.hCT$;
		if (hitHashes == null) {
			hitHashes = new long[LOCAL_TABLE_SIZE];
			if (urgent) {
				thread.sHS$ = hitHashes;
			} else {
				thread.hCT$ = hitHashes;
			}
		}

		Throwable cause = null;
		if (exception != null) {
			cause = exception.getCause();
		}

		long curTime = TimeTicker.elapsedTime;
		// Only exception hits can force native processing; the cause is checked only when the
		// exception itself does not qualify, and each check may reset that throwable's count.
		boolean forceNativeProcessing =
				hitType == EXCEPTION_HIT_TYPE &&
						((exception != null && exception.hn$ &&
								isUnderThrowLimit(exception, curTime)) ||
								(cause != null && cause.hn$ &&
										isUnderThrowLimit(cause, curTime)));

		// Linear probe through one bucket: slots holding another hash are skipped, and the first
		// empty or matching slot takes the hit.
		int tableIndex = cHI(memHash);
		for (int i = 0; i < bucketSize; i++) {
			long tableHash = gT[tableIndex];
			if (tableHash != 0L && tableHash != memHash) {
				tableIndex += 2;
				continue;
			}

			// A full local table stops the probe and falls through to the no-slot path below.
			HS$AddHashResult result = addHash(hitHashes, memHash);
			if (HS$AddHashResult.WAS_NOT_HANDLED == result) break;

			// hi$ is the pair index in gT, which also indexes TKM.tinyKeys.
			thread.hi$ = tableIndex / 2;
			thread.hCT$wI$ = 0L;

			if (forceNativeProcessing) {
				String msg = "HS: hash: " + memHash + ", hash index: " + tableIndex +
						", force native processing is true!";
				TakipiAgentLogger.diagLog(msg);
				return true;
			}

			// A known hash returns true only while its value slot is 0; this applies to non-XMEN
			// hits, and to XMEN hits whose own tiny key and the exception's tiny key both exist,
			// where an exception with hk$ 0 needs no key.
			if (tableHash != 0L && (hitType != XMEN_HIT_TYPE || (TKM.tinyKeys[thread.hi$] != null &&
					(exception == null || exception.hk$ == 0L ||
							(exception.hi$ >= 0 &&
									TKM.tinyKeys[exception.hi$] != null))))) {

				boolean isNew = gT[tableIndex + 1] == 0L;
				if (isNew) {
					String msg = "HS: hash: " + memHash + ", hash index: " + tableIndex +
							" global table value: " + gT[tableIndex + 1];
					TakipiAgentLogger.diagLog(msg);
				}
				return isNew;
			}

			// An empty slot, or an XMEN hit without the needed tiny keys, requests native
			// processing only when TKM has no tiny key for this hash.
			boolean tinyExists = TKM.tinyKeysMap.containsKey(memHash);

			if (!tinyExists) {
				String msg = "HS: hash: " + memHash + ", hash index: " + tableIndex +
						", cached hash: " + tableHash + ", tiny key does not exist";
				TakipiAgentLogger.diagLog(msg);
			}

			return !tinyExists;
		}

		// Either the bucket holds only other hashes or the local table is full; the hit goes
		// native unless pM is on.
		thread.hi$ = -1;
		thread.hCT$wI$ = 0L;

		boolean processNatively = !TT.config.pM || forceNativeProcessing;

		if (processNatively) {
			String msg = "HS: hash: " + memHash + ", hash index: " + tableIndex + ", force native processing: " +
					forceNativeProcessing + ", TT.config.pM:" + TT.config.pM;
			TakipiAgentLogger.diagLog(msg);
		}

		return processNatively;
	}

	/**
	 * The count is read after a possible reset, so an exception at the limit becomes eligible
	 * again once its window has passed.
	 */
	private static boolean isUnderThrowLimit(Throwable ex, long curTime) {
		resetExceptionCount(ex, curTime);
		return ex.nc$ < TT.config.tMNC;
	}

	private static void resetExceptionCount(Throwable ex, long curTime) {
		// Only a count exactly at tMNC is reset, once 30 * 60 * 1000 ticks of elapsed time have
		// passed since fTHT$; a count above the limit stays as it is.
		if (ex.nc$ == TT.config.tMNC &&
				curTime - ex.fTHT$ >= 30L * 60L * 1000L) {
			ex.nc$ = 0;
			ex.fTHT$ = 0L;
		}
	}

	private static long computeStackHash(Thread thread, int hitType, long tvmHash) {
		long stackHash = 0L;
		// Any hHM other than 0 or 1 gives hash 0; computeHitHash below does the same.
		if (TT.config.hHM == 0) {
			stackHash = basicStackHash(thread, hitType, tvmHash);
		} else if (TT.config.hHM == 1) {
			stackHash = extendedStackHash(thread, hitType, tvmHash);
		}

		return stackHash;
	}

	private static long computeHitHash(Thread thread, int hitType, long memHash) {
		long hash = 0L;
		if (TT.config.hHM == 0) {
			hash = TT.tvmOperations.hashHitBasic(thread, hitType, memHash);
		} else if (TT.config.hHM == 1) {
			hash = TT.tvmOperations.hashHitExtended(thread, hitType, memHash);
		}
		return hash;
	}

	private static long basicStackHash(Thread t, int hitType, long tvmHash) {
		long hash = t.sh$;
		// A nonzero sh$ replaces the frame walk entirely.
		if (hash == 0L) {
			int sp = t.iUSP$;
			// A USP of 0 or 1 cannot address a full frame pair, so iSP$ is used instead.
			if (sp <= 1) {
				LoggerUtil.info("HS: hash index is invalid - SP: ", t.iSP$, " USP: ", sp, " using iSP$");
				sp = t.iSP$;
			}

			// Each frame is two ints: the upper one becomes the high half and the lower one is
			// masked to an unsigned low half.
			hash = ((long) t.iS$[sp - 1] << 32) | (long) t.iS$[sp - 2] & 4294967295L;
			if (hitType == EXCEPTION_HIT_TYPE) {
				// Exception hits also fold in each frame pair from sp up to iSP$, so the same
				// frame at sp with different frames above it hashes differently.
				for (int index = sp + 2; index <= t.iSP$; index += 2) {
					long methodHash = ((long) t.iS$[index - 1] << 32) | (long) t.iS$[index - 2] & 4294967295L;
					hash = hash << 7 ^ hash >> 57 ^ methodHash;
				}
			}
		}

		// Each step shifts left by 7 and XORs in an arithmetic right shift by 57 and the new
		// value; the seed keeps exception and XMEN hits with equal stacks apart.
		hash = hash << 7 ^ hash >> 57 ^ TVMOperations.hashSeeds[hitType];
		hash = hash << 7 ^ hash >> 57 ^ tvmHash;

		if (t.lH$ != 0) {
			hash = hash << 7 ^ hash >> 57 ^ t.lH$;
		}

		// A dSD of 0 leaves the strength context out; any other value XORs it in.
		if (TT.config.dSD == 0) {
			return hash;
		} else {
			long stateHash = ReferenceStrengthUtil.getStrengthContext(t);
			hash = stateHash ^ hash;
			return hash;
		}
	}

	private static long extendedStackHash(Thread t, int hitType, long tvmHash) {
		long stackHash = t.sh$;
		long hash = stackHash;
		if (hash == 0L) {
			// Without sh$, only the top frame pair is used; hashHitExtendedCommon still receives
			// the original sh$, which may be 0.
			hash = ((long) t.iS$[t.iSP$ - 1] << 32) | (long) t.iS$[t.iSP$ - 2] & 4294967295L;
		}

		if (t.lH$ != 0) {
			hash = hash << 7 ^ hash >> 57 ^ t.lH$;
		}

		hash = TT.tvmOperations.hashHitExtendedCommon(t, hash, hitType, tvmHash, stackHash);
		return hash;
	}

	private static long lightStackHash(Thread t) {
		// A dSD of -1 turns stack hashing off and gives 0.
		return TT.config.dSD == -1 ? 0L : hSL(t, Integer.MAX_VALUE);
	}

	private static long currentStackHash(Thread t) {
		return TT.config.dSD == -1 ? 0L :
				TT.tvmOperations.hashStack(t, Integer.MAX_VALUE);
	}

	/**
	 * Walks from the top of iS$ down, two ints per frame, for at most depthLimit frames; a
	 * positive dSD overrides maxDepth.
	 */
	public static long hSL(Thread t, int maxDepth) {
		int depthLimit = maxDepth;
		int[] internalStack = t.iS$;
		if (TT.config.dSD > 0) {
			depthLimit = TT.config.dSD;
		}

		long sum = 0L;
		int lineNo = 0;

		for (int sp = t.iSP$; lineNo < depthLimit && sp > 0; sp -= 2) {
			// Here the lower int becomes the high half, the reverse of basicStackHash.
			long methodHash = ((long) internalStack[sp - 2] << 32) | (long) internalStack[sp - 1] & 4294967295L;
			// The frame's depth from the top is ORed into the low 6 bits after shifting, so one
			// method at two depths hashes differently; depths above 63 reach the shifted bits.
			methodHash = methodHash << 6 | (long) lineNo;
			sum = sum << 7 ^ sum >> 57 ^ methodHash;
			++lineNo;
		}

		return sum;
	}

	/**
	 * A null resetHashes counts as empty; its hashes are hard-reset after each thread's table is
	 * recorded.
	 */
	public static long[] rHC(Thread[] threads, long[] resetHashes) {
		hashCounts.clear();

		HashSet set = toHashSet(resetHashes);

		StringBuilder debugBuilder = new StringBuilder("rHC: ");

		for (Thread thread : threads) {
			long[] hitHashes = thread.hCT$;
			if (hitHashes != null) {
				// The spare is cleared before it is handed out, and the thread's old table becomes
				// the spare and is read below.
				Arrays.fill(spareTable, 0L);

				thread.hCT$ = spareTable;
				spareTable = hitHashes;

				if (TT.config.pSM) {
					LoggerUtil.info("NTL: Swap happened, thread name: " + thread.getName());
				}

				if (TT.config.lDL) {
					debugBuilder.append("thread: " + thread.getName() + ": ");
				}

				// Waits until a processHit still writing into the old table on this thread has
				// finished.
				waitForSwap(thread);

				// Recording and merging must finish here, before the suspended swap or the next
				// thread's swap clears spareTable, which now holds hitHashes.
				recordHashes(hitHashes, debugBuilder);
				// Runs once for each thread that had a table, so stale and requested hashes are
				// reset again within one pass.
				evictStaleHashes(set, debugBuilder);
				mergeCounts(hitHashes, hashCounts);

				if (TT.config.lDL) {
					debugBuilder.append("| ");
				}
			}

			long[] suspendedHashes = thread.sHS$;
			if (suspendedHashes != null) {
				// An expired suspension drops sHS$ and clears pST$ without using the spare; its
				// counts are still merged once below.
				if (thread.pST$ < TimeTicker.elapsedTime) {
					thread.pST$ = 0L;
					thread.sHS$ = null;
				} else {
					Arrays.fill(spareTable, 0L);
					thread.sHS$ = spareTable;
					spareTable = suspendedHashes;
				}

				if (TT.config.pSM) {
					LoggerUtil.info("NTL: Reading suspended thread stats, thread name: " + thread.getName());
				}

				if (TT.config.lDL) {
					debugBuilder.append("suspended thread: " + thread.getName() + ": ");
				}

				waitForSwap(thread);

				mergeCounts(suspendedHashes, hashCounts);

				if (TT.config.lDL) {
					debugBuilder.append("| ");
				}
			}
		}

		if (TT.config.lDL) {
			TakipiAgentLogger.diagLog(debugBuilder.toString());
		}

		TKM.flushPendingFixes();

		int entryIndex = 1; // slot 0 holds the entry count, then (hash, count) pairs follow
		int hitStatsEntryCount = 0;
		for (Map.Entry entry : (Set<Map.Entry>) hashCounts.entrySet()) {
			// Entries that do not fit are dropped and not counted: 49153 slots hold at most 24576
			// pairs.
			if (entryIndex + 2 > resultArray.length) break;

			hitStatsEntryCount++;
			resultArray[entryIndex++] = (Long) entry.getKey();
			resultArray[entryIndex++] = (Long) entry.getValue();
		}

		resultArray[0] = hitStatsEntryCount;

		return resultArray;
	}

	/**
	 * A zero index means no write is in progress; otherwise it sleeps in 3 ms steps until
	 * processHit clears or advances hCT$wI$, and an interrupt is logged while the wait goes on.
	 */
	private static void waitForSwap(Thread t) {
		long hitIndex = t.hCT$wI$;
		if (hitIndex == 0) {
			return;
		}

		while (hitIndex == t.hCT$wI$) {
			try {
				Thread.sleep(3L);
			} catch (InterruptedException e) {
				LoggerUtil.warn("rHC: sleep was interrupted");
			}
		}
	}

	private static void recordHashes(long[] tempArray, StringBuilder
			debugLog) {
		// Uses wall-clock time, unlike the elapsed-time ticks used for hits.
		long currentTime = System.currentTimeMillis();

		if (TT.config.lDL) {
			debugLog.append("uHHB: ");
		}

		for (int tempIndex = 0; tempIndex < LOCAL_TABLE_SIZE; tempIndex += 2) {
			long hashValue = tempArray[tempIndex];
			if (hashValue == 0L) continue;

			int globalIndex = cHI(hashValue);
			// A hash whose bucket is full gets no time entry; for the others the first time seen
			// is kept and never refreshed.
			if (!findOrMarkHash(globalIndex, hashValue, debugLog)) continue;
			if (!recentHashTimes.containsKey(hashValue)) {
				recentHashTimes.put(hashValue, currentTime);
			}
		}
	}

	private static void evictStaleHashes(HashSet resetHashes, StringBuilder
			debugLog) {
		if (TT.config.lDL) {
			debugLog.append("hr: ");
		}

		long currentTime = System.currentTimeMillis();
		// Entries first seen 30 minutes ago or more are reset and forgotten, so later hits on them
		// count as new until rHC marks them again.
		for (Iterator iterator = recentHashTimes.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<Long, Long> entry = (Map.Entry<Long, Long>) iterator.next();
			if (currentTime - entry.getValue() >= 30L * 60L * 1000L) {
				if (TT.config.lDL) {
					debugLog.append(entry.getKey() + ", ");
				}
				hardReset(entry.getKey());
				iterator.remove();
			}
		}

		if (TT.config.lDL) {
			debugLog.append("rs: ");
		}

		// Requested resets also drop the time entry, so the next sighting starts a new 30-minute
		// window.
		for (Long ref : (HashSet<Long>) resetHashes) {
			long hashValue = ref;

			if (TT.config.lDL) {
				debugLog.append(hashValue + ", ");
			}

			hardReset(hashValue);
			recentHashTimes.remove(hashValue);
		}
	}

	/**
	 * Returns true when the hash matched or reached an empty slot, even if TKM declines to store
	 * it there, and false only when the bucket holds only other hashes.
	 */
	private static boolean findOrMarkHash(int tableIndex, long hashValue, StringBuilder
			debugLog) {

		int probeCount = 0;
		int globalIndex = tableIndex;
		for (; probeCount < bucketSize; ++probeCount, globalIndex += 2) {
			long tableValue = gT[globalIndex];

			if (tableValue == hashValue) {
				if (TT.config.lDL) {
					debugLog.append("h:" + hashValue + " i: " + globalIndex + " [U], ");
				}
				gT[globalIndex + 1] = 1L;
				return true;
			}

			if (tableValue == 0L) {
				// An empty slot is claimed only if matchHashHit accepts the hash at this pair
				// index.
				if (TKM.matchHashHit(hashValue, globalIndex / 2, debugLog)) {
					gT[globalIndex] = hashValue;
					gT[globalIndex + 1] = 1L;
				}

				if (TT.config.lDL) {
					debugLog.append("i: " + globalIndex + " [N], ");
				}

				return true;
			}
		}

		if (TT.config.lDL) {
			debugLog.append("h: " + hashValue + " i: " + globalIndex + " [F], ");
		}

		return false;
	}

	/**
	 * Adds each pair's count to the running total, so the same hash from two threads with counts 3
	 * and 4 gives 7.
	 */
	private static void mergeCounts(long[] hashes, HashMap counts) {
		for (int index = 0; index < LOCAL_TABLE_SIZE; index += 2) {
			long hash = hashes[index];
			if (hash != 0L) {
				long count = hashes[index + 1];
				Long previous = (Long) counts.get(hash);
				long total = count;
				if (previous != null) {
					total += previous;
				}

				counts.put(hash, total);
			}
		}
	}

	// probes from the hash's own slot to the end, then wraps around to the start
	private static HS$AddHashResult addHash(long[] hashes, long hash) {
		int start;
		HS$AddHashResult result;
		// The low 10 bits pick the start slot: hash 1030 starts at slot 6, probes 6 to 1023, then
		// 0 to 5.
		if ((result = addHashInRange(hashes, start = (int) hash & 1023, 1024, hash)) != HS$AddHashResult.WAS_NOT_HANDLED) {
			return result;
		} else {
			return addHashInRange(hashes, 0, start, hash);
		}
	}

	/**
	 * Returns FOUND after raising an existing count, ADDED for a new pair with count 1, or
	 * WAS_NOT_HANDLED when every slot in range holds another hash.
	 */
	private static HS$AddHashResult addHashInRange(long[] hashes, int from, int to, long hash) {
		for (int slot = from; slot < to; ++slot) {
			int index = 2 * slot;
			if (hashes[index] == hash) {
				hashes[index + 1] += 1L;
				return HS$AddHashResult.FOUND;
			}

			if (hashes[index] == 0L) {
				hashes[index] = hash;
				hashes[index + 1] = 1L;
				return HS$AddHashResult.ADDED;
			}
		}

		return HS$AddHashResult.WAS_NOT_HANDLED;
	}

	/**
	 * Reads a value and clears its slot in one step.
	 */
	public static long gAR(long[] values, int index) {
		long value = values[index];
		values[index] = 0L;
		return value;
	}

	/**
	 * Uses the length of what SDU.gSD returns when it is a long[] or Object[], and getStackTrace()
	 * otherwise.
	 */
	private static int stackDepthOf(Throwable exception) {
		Object stackData;
		if ((stackData = SDU.gSD(exception)) instanceof long[]) {
			return ((long[]) stackData).length;
		} else {
			return stackData instanceof Object[] ? ((Object[]) stackData).length : exception.getStackTrace().length;
		}
	}

	/**
	 * Zeroes only the value slot, so the hash keeps its slot; a hash not found in its bucket is
	 * ignored.
	 */
	private static void hardReset(long hitHash) {
		int tableIndex = cHI(hitHash);
		int i = 0;
		while (i < bucketSize) {
			if (gT[tableIndex] == hitHash) {
				if (TT.config.pSM) {
					LoggerUtil.info("NTL: Hard reset happened, hit index: " + tableIndex / 2);
				}

				gT[tableIndex + 1] = 0L;

				return;
			}

			i++;
			tableIndex += 2;
		}
	}

	/**
	 * Null yields the shared empty set, which its only caller just reads.
	 */
	private static HashSet toHashSet(long[] values) {
		if (values == null) {
			return emptySet;
		} else {
			HashSet set = new HashSet(values.length);
			int length = values.length;

			for (int index = 0; index < length; ++index) {
				long value = values[index];
				set.add(value);
			}

			return set;
		}
	}
}
