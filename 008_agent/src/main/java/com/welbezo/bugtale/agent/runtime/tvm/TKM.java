package com.welbezo.bugtale.agent.runtime.tvm;
import com.welbezo.bugtale.agent.a.logging.TimeTicker;
import com.welbezo.bugtale.agent.a.logging.TT;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.encoding.CompactIdEncoder;
import com.welbezo.bugtale.agent.instrument2.ValueWrapper;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages tiny keys.
 * A tiny key can be assigned to a hit index or to a thread.
 */
public class TKM {

    /**
     * The name and descriptor must match the atl method below.
     */
    public static final String ATL_METHOD_NAME = "atl";
    public static final String ATL_METHOD_DESC = "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/String;";

    private static TakipiAgentLogger logger = new TakipiAgentLogger();

    static volatile TinyKeyData[] tinyKeys;

    // tiny keys by stack hash key, until they are fixed into tinyKeys
    static volatile ConcurrentHashMap tinyKeysMap = new ConcurrentHashMap();

    /**
     * Hash keys of pre-pending tiny keys that wait for their hit, hash keys that were added
     * to tinyKeysMap (valid or invalid), and hashes of hits without a tiny key.
     */
    private static Set concurrentPrePendingTinyKeys = Collections.newSetFromMap(new ConcurrentHashMap());
    private static Set concurrentFixatedTinyKeys = Collections.newSetFromMap(new ConcurrentHashMap());
    private static Set noTinyKeyHashes = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Hit index to hash key fixes collected by matchHashHit. It is swapped with pendingFixes on every flush
     * so the maps are not reallocated.
     */
    private static HashMap spareFixes = new HashMap();

    /**
     * Hit index to hash key fixes applied by the next flushPendingFixes.
     */
    private static HashMap pendingFixes = new HashMap();

    public static int sUK = 0; // tiny link URLs are built only while this is not 0

    /**
     * Prefix of every tiny link URL, always ending with "/".
     */
    private static String baseUrl = null;

    static void init(int hitsCount) {
        // The table has half as many slots as hits, e.g. 7 hits give 3 slots, so every hit index
        // used later must be below hitsCount/2.
        tinyKeys = new TinyKeyData[hitsCount/2];
    }

    public static void uSUP(String baseUrl) {
        TKM.baseUrl = baseUrl;
        // A null argument throws here; "x" becomes "x/".
        if (!TKM.baseUrl.endsWith("/")) {
            TKM.baseUrl += "/";
        }
    }

    private static volatile boolean etlEnabled = false;

    public static String buildMementoTinyKeyUrl(long tinyKey, int relativeTime) {
        // Null is returned when sUK is 0, no base URL is set, or the encoder yields null.
        if (sUK == 0) {
            return null;
        }
        String hashValue = null;
        if (baseUrl != null) {
            hashValue = CompactIdEncoder.encodeTimestampedSized(tinyKey, relativeTime);
            if (hashValue == null) {
                return null;
            }
            return baseUrl + hashValue;
        } else {
            return null;
        }
    }

    private static String buildHashTinyKeyUrl(long id) {
        if (sUK == 0) {
            return null;
        }
        String hashValue = null;
        if (baseUrl != null) {
            hashValue = CompactIdEncoder.encodeTimestamped(id);
            if (hashValue == null) {
                return null;
            }
            return baseUrl + hashValue;
        } else {
            return null;
        }
    }

    private static String buildUrl(TinyKeyData tinyKeyData, boolean fixed) {
        if (fixed) {
            // The difference is divided by 1000 and narrowed to int, e.g. a difference of
            // 5,000,000 gives 5000; a quotient beyond Integer.MAX_VALUE wraps.
            Long timeDiff = TimeTicker.elapsedTime - tinyKeyData.time;
            int convertedTimeMicro = (int) (timeDiff / 1000);

            return buildMementoTinyKeyUrl(tinyKeyData.tinyKey, convertedTimeMicro);
        } else {
            return buildHashTinyKeyUrl(tinyKeyData.tinyKey);
        }
    }

    private static String buildThrowableUrl(Throwable throwable, boolean updateInvalidFixed) {

        TinyKeyData tinyKeyData = findThrowableTinyKey(throwable);

        boolean tinyKeyFixed = true;
        // A missing tiny key counts as not fixed, so a key found later on the current thread still
        // builds a memento URL.
        if (tinyKeyData == null) {
            tinyKeyFixed = false;
        } else if (throwable != null) {
            tinyKeyFixed = throwable.hn$;
        }

        if (tinyKeyData == null && updateInvalidFixed) {
            // gTL passes false, so only atl falls back to the current thread's tiny key.
            tinyKeyData = findThreadTinyKey(Thread.currentThread());
        }

        if (tinyKeyData == null) {
            return null;
        }

        // A throwable whose hn$ flag is set gets a hash URL; otherwise a memento URL with the
        // elapsed time.
        return buildUrl(tinyKeyData, !tinyKeyFixed);
    }


    public static String atl(Object self, Throwable stackTrace) {

        String url = buildThrowableUrl(stackTrace, true);
        if (url == null) {
            return null;
        }

        return ValueWrapper.create(self).value(url).build();
    }

    /**
     * Adds a tiny link annotation to the message of a throwable when ETL is enabled
     * and the throwable was not annotated yet.
     */
    public static void aEtl(Throwable stackTrace) {
        if (!etlEnabled) {
            return;
        }
        if (stackTrace != null && !stackTrace.hTL$) {
            TinyKeyData tinyKeyData = findThrowableTinyKey(stackTrace);
            if (tinyKeyData == null) {
                return;
            }
            String url = buildUrl(tinyKeyData, true);
            if (url == null) {
                return;
            }
            // The flag is set only once a URL exists, so the message is annotated at most once,
            // e.g. "msg" becomes "msg [ url ]".
            stackTrace.hTL$ = true;
            if (stackTrace.detailMessage == null) {
                stackTrace.detailMessage = "[ " + url + " ]";
            } else {
                stackTrace.detailMessage = stackTrace.detailMessage + " [ " + url + " ]";
            }
        }
    }

    private static TinyKeyData findThreadTinyKey(Thread t) {
        TinyKeyData retval = null;
        // -1 means the thread has no hit; an INVALID slot counts as missing and falls back to the
        // map entry under hk$, where 0 means no hash key.
        if (t.hi$ != -1) {
            retval = tinyKeys[t.hi$];
            if (retval == TinyKeyData.INVALID) {
                retval = null;
            }
            if (retval == null && t.hk$ != 0) {
                retval = (TinyKeyData) tinyKeysMap.get(t.hk$);
            }
        }
        return retval;
    }

    private static TinyKeyData findThrowableTinyKey(Throwable stackTrace) {
        TinyKeyData retval = null;
        // A negative hit index means the throwable has no hit.
        if (stackTrace != null && stackTrace.hi$ >= 0) {
            retval = tinyKeys[stackTrace.hi$];
            if (retval == TinyKeyData.INVALID) {
                retval = null;
            }
            if (retval == null && stackTrace.hk$ != 0) {
                retval = (TinyKeyData) tinyKeysMap.get(stackTrace.hk$);
            }
        }
        return retval;
    }

    public static String gTL(Throwable throwable) {
        return buildThrowableUrl(throwable, false);
    }

    /**
     * Adds a pre-pending tiny key to the tinyKeysMap and to the concurrentPrePendingTinyKeys pending set.
     * The key is fixed once its hit is matched by matchHashHit.
     *
     * @param hashKey key of the stack.
     */
    public static void aHTK(long hashKey, long startTimeMicros, long index) {
        if (hashKey == 0) {
            return;
        }

        if (TT.config.pSM) {
            LoggerUtil.info("NTL: new pre-pending tiny link was added (Stage1), hashKey: " + hashKey);
        }

        // Only the first add of a hash key creates an entry; a duplicate leaves the existing data
        // in place.
        if (concurrentPrePendingTinyKeys.add(hashKey)) {
            TakipiAgentLogger.diagLog("TKM: adding hash key: " + hashKey + " to concurrentPrePendingTinyKeys and tinyKeysMap");

            tinyKeysMap.put(hashKey, new TinyKeyData(startTimeMicros, index));

            // Marking the hash as fixated here makes a later fHTK for the same hash a no-op, so
            // the valid entry is not replaced by INVALID.
            concurrentFixatedTinyKeys.add(hashKey);
        } else {
            TakipiAgentLogger.diagLog("TKM: unable to add hash key: " + hashKey +  " to concurrentPrePendingTinyKeys");
        }

    }

    public static void fHTK(long hashKey) {
        if (hashKey == 0) {
            return;
        }

        if (TT.config.pSM) {
            LoggerUtil.info("NTL: new pre-pending *invalid* tiny link was added (Stage1), hashKey: " + hashKey);
        }

        if (concurrentFixatedTinyKeys.add(hashKey)) {
            TakipiAgentLogger.diagLog("TKM: adding hash key: " + hashKey + " as *invalid* to concurrentFixatedTinyKeys and tinyKeysMap");

            // putIfAbsent keeps a valid entry already stored under this hash.
            tinyKeysMap.putIfAbsent(hashKey, TinyKeyData.INVALID);
        } else {
            TakipiAgentLogger.diagLog("TKM: unable to add hash key: " + hashKey +  " as *invalid* to concurrentFixatedTinyKeys");
        }

    }

    /**
     * Adds a hash which is associated with a hit without a tiny key.
     * The hash is removed again when its hit is matched by matchHashHit.
     *
     * @param hashKey hash of the currently executed stack.
     */
    public static void mHWNTK(long hashKey) {
        if (hashKey == 0) {
            return;
        }

        if (TT.config.pSM) {
            LoggerUtil.info("NTL: added no tinykey hit hash, hashKey: " + hashKey);
        }

        if (TT.config.lDL) {
            TakipiAgentLogger.diagLog("NTL: added no tinykey hit hash, hashKey: " + hashKey);
        }

        noTinyKeyHashes.add(hashKey);
    }

    /**
     * Matches the given hash key against the pending sets and, for a pre-pending tiny key,
     * records the hitIndex and hashKey as a fix to apply.
     *
     * @param hashKey    stack hash of the currently executed stack.
     * @param hitIndex     assoicated hitIndex of the hit.
     * @param log        StringBuilder of the log to add trackers to.
     *
     * @return True if the hash key was found as a no tiny key hash or as pending, false otherwise.
     */
    static boolean matchHashHit(long hashKey, int hitIndex, StringBuilder log) {

        if (TT.config.lDL) {
            log.append("h: " + hashKey);
        }

        // No-tiny-key hashes are checked first, and removing them means each hash matches at most
        // one hit.
        if (noTinyKeyHashes.remove(hashKey)) {
            if (TT.config.lDL) {
                log.append(" [NTK(T)] ");
            }

            return true;
        }

        if (concurrentPrePendingTinyKeys.remove(hashKey)) {
            // spareFixes is a plain HashMap that flushPendingFixes swaps, so this and
            // flushPendingFixes must not run at the same time.
            spareFixes.put(hitIndex, hashKey);

            if (TT.config.pSM) {
                LoggerUtil.info("NTL: pending tiny key is waiting to be fixed (Stage2), hash key: " + hashKey + " hit index: " + hitIndex);
            }
            if (TT.config.lDL) {
                log.append(" [PPTK(T)] ");
            }

            return true;
        } else {

            if (TT.config.lDL) {
                log.append(" [PPTK(F)] ");
            }

            // Dropping the hash from the fixated set lets a later fHTK for the same hash register
            // it as invalid again.
            concurrentFixatedTinyKeys.remove(hashKey);

            return false;
        }
    }

    private static void fixTinyKey(int hitIndex, long hashKey) {
        // Only an empty or INVALID slot is overwritten; an earlier fix wins.
        if (tinyKeys[hitIndex] != null && tinyKeys[hitIndex] != TinyKeyData.INVALID) {
            // already fixed
            return;
        }

        TinyKeyData tinyKeyData = (TinyKeyData) tinyKeysMap.get(hashKey);
        // The slot becomes null if the map has no entry for the hash.
        tinyKeys[hitIndex] = tinyKeyData;

        tinyKeysMap.remove(hashKey);

        if (TT.config.pSM) {
            LoggerUtil.info("NTL: tiny key was fixed (Stage3). HashKey:" + hashKey + ", hitIndex: " + hitIndex);
        }
    }

    /**
     * Applies the pending fixes into the tinyKeys array.
     */
    static void flushPendingFixes() {
        // Fixes collected by matchHashHit land in spareFixes and only reach tinyKeys on the flush
        // after the swap that moves them here, so each fix is applied one flush later.
        for (Map.Entry entry : (Set<Map.Entry>) pendingFixes.entrySet()) {
            fixTinyKey((int) entry.getKey(), (long) entry.getValue());
        }

        // Swap the maps so new fixes accumulate in the emptied one.
        HashMap tempMap = pendingFixes;
        pendingFixes = spareFixes;
        spareFixes = tempMap;

        spareFixes.clear();
    }

    public static void sEtl(boolean etlEnabled) {
        // Logs only when the setting actually changes.
        if (TKM.etlEnabled == etlEnabled) {
            return;
        }
        TKM.etlEnabled = etlEnabled;

        LoggerUtil.info("ETL was " + (TKM.etlEnabled ? "enabled" : "disabled"));
    }

    public static boolean utl(int hitIndex, long hashKey, long startTimestamp, boolean beforeExisting) {

        // beforeExisting forces the write into an empty slot; otherwise only an occupied slot,
        // INVALID included, is replaced.
        if (beforeExisting || tinyKeys[hitIndex] != null) {
            TakipiAgentLogger.diagLog("TKM: success update tiny link for hit index: " + hitIndex);

            tinyKeys[hitIndex] = new TinyKeyData(hashKey, startTimestamp);
            return true;
        } else {
            TakipiAgentLogger.diagLog("TKM: can't update tiny link for hit index: " + hitIndex + " , not exist");

            return false;
        }
    }

    /**
     * Holds a tiny key and its time.
     */
    public static class TinyKeyData {

        public static final TinyKeyData INVALID = new TinyKeyData(-1, 0);

        public long tinyKey;
        public long time;

        public TinyKeyData(long tinyKey, long time) {
            this.tinyKey = tinyKey;
            this.time = time;
        }
    }
}
