/*
 * Stores class anchors in a SQLite table keyed by checksum hash, where each row ties a hex
 * checksum and a class hash to a ring id. One shared connection, opened in the constructor,
 * answers the lookups and counts. New rows go through a batch made by createAddClassBatch and
 * filled by addClass, and removeClasses deletes through a statement on the database file. A
 * bounded cache of checksum-hash-to-ring mappings is filled by addClass and getRingId and cleared
 * by removeClasses. getEntities reduces each requested ring to one hex digest of its checksums,
 * counting only rows at or below a rowid barrier such as the one getBarrier returns.
 */
package com.welbezo.bugtale.service.zeus.anchor;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteQuery;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteResultSet;
import com.welbezo.common.util.checksum.ChecksumCreator;
import com.welbezo.common.util.encoding.HexUtil;
import com.welbezo.common.util.filesystem.FileUtil;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusAnchors {
    private static final Logger logger = LoggerFactory.getLogger(ZeusAnchors.class);

    private static final String DB_FILE_NAME = "anchors.db";
    /**
     * Upper bound on cache entries; past it Guava evicts entries on its own.
     */
    private static final long MAX_CHECKSUM_RING_CACHE_SIZE = 10000L;
    private final File anchorsDB;
    private final File anchorsWalDB;
    private final ZeuSqliteConnection readConn;
    /**
     * Holds only found mappings: getRingId never caches a miss, so a row added later by another
     * path is still found by the next lookup.
     */
    private final Cache<Long, Long> checksumHashToRingIdCache = CacheBuilder.newBuilder().maximumSize(MAX_CHECKSUM_RING_CACHE_SIZE).build();
    /**
     * Once set, the flag stays set until resetSeenNewClass. The public constructor starts it as
     * true. Instances built through the protected constructor start with the Java default false
     * and get their own empty cache.
     */
    private volatile boolean seenNewClasses;
    
    public ZeusAnchors(File anchorsDir) {
        anchorsDir.mkdirs();
        seenNewClasses = true;
        anchorsDB = new File(anchorsDir, DB_FILE_NAME);
        anchorsWalDB = new File(anchorsDir, DB_FILE_NAME + "-wal");
        readConn = ZeuSqlite.getNewConnection(anchorsDB, true);
        if (ZeusManager.shouldLog()) {
            logger.info("Initializing anchors db {}, Is new? {}", FileUtil.relativize(ServiceWorkFolders.ZEUS, anchorsDB.getAbsolutePath()), !anchorsDB.exists());
        }
        // This second connection is used only to create the schema and is closed in the finally
        // block even if a statement throws; readConn stays open for queries.
        ZeuSqliteConnection createConn = ZeuSqlite.getNewConnection(anchorsDB, false);
        try {
            // unsafeExecute yields null on failure. Each failure is only logged, so construction
            // goes on and later queries on a missing table fail at their own call.
            if (ZeuSqlite.prepare(createConn, "CREATE TABLE IF NOT EXISTS anchors(checksum_hash NUMERIC PRIMARY KEY,checksum TEXT UNIQUE NOT NULL,class_hash INTEGER NOT NULL,ring_id INTEGER NOT NULL,creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP)").unsafeExecute() == null) {
                logger.error("Error creating local class storage anchors table.");
            }
            // This index leads with ring_id and serves the ring-scoped queries such as
            // isDuplicatedClassHashInRing and getCountClassesInRing.
            if (ZeuSqlite.prepare(createConn, "CREATE INDEX IF NOT EXISTS anchors_index1 ON anchors(ring_id, class_hash, checksum_hash)").unsafeExecute() == null) {
                logger.error("Error creating first local class storage anchors table index.");
            }
            // This index serves lookups by class hash alone, as in getChecksum.
            if (ZeuSqlite.prepare(createConn, "CREATE INDEX IF NOT EXISTS anchors_index2 ON anchors(class_hash)").unsafeExecute() == null) {
                logger.error("Error creating second local class storage anchors table index.");
            }
        } finally {
            createConn.close();
        }
    }
    
    /**
     * Shares the parent's file handles and its open read connection. The field initializers give
     * this instance its own empty cache.
     */
    protected ZeusAnchors(ZeusAnchors parent) {
        anchorsDB = parent.anchorsDB;
        anchorsWalDB = parent.anchorsWalDB;
        readConn = parent.readConn;
    }
    
    public Long getRingId(ZeusClass clazz) {
        return getRingId(clazz.getChecksumHash());
    }
    
    public Long getRingId(long checksumHash) {
        // The cache is checked first; only a miss costs a query on readConn.
        Long cachedRingId = checksumHashToRingIdCache.getIfPresent(checksumHash);
        if (cachedRingId != null) {
            return cachedRingId;
        }
        // Both fallback arguments are null, so a missing row gives null to the caller and leaves
        // the cache unchanged.
        Long ringId = ZeuSqlite.prepare(readConn, "SELECT ring_id FROM anchors WHERE checksum_hash = ?").withLong(checksumHash).fetchLongOrElse(null, null);
        if (ringId != null) {
            checksumHashToRingIdCache.put(checksumHash, ringId);
        }
        return ringId;
    }
    
    /**
     * Returns the highest rowid now in the table. In SQLite, later inserts normally get larger
     * rowids, so passing this value to getEntities or getEntityChecksums leaves out rows added
     * after this call. On an empty table, SQL MAX yields NULL.
     */
    public Long getBarrier() {
        return ZeuSqlite.prepare(readConn, "SELECT MAX(rowid) FROM anchors").fetchLongOrElse(null, null);
    }

    public Long getLastRing() {
        return ZeuSqlite.prepare(readConn, "SELECT MAX(ring_id) FROM anchors").fetchLongOrElse(null, null);
    }
    
    /**
     * Looks for a different class in the same ring with the same class hash. The row with the
     * caller's own checksum hash is excluded, so a class already stored in that ring alone gives
     * false. Example: rows (ring 3, class 9, checksum 100) and (ring 3, class 9, checksum 200);
     * asking for class 9, checksum 100, ring 3 counts 1 and returns true.
     */
    public boolean isDuplicatedClassHashInRing(long classHash, long checksumHash, long ringId) {
        return ZeuSqlite.prepare(readConn, "SELECT COUNT(*) FROM anchors WHERE ring_id = ? AND class_hash = ? AND checksum_hash != ?")
                .withLong(ringId)
                .withLong(classHash)
                .withLong(checksumHash)
                .fetchLongOrElse(0L, 0L) > 0L;
    }
    
    public long getCountClassesInRing(long ringId) {
        return ZeuSqlite.prepare(readConn, "SELECT COUNT(*) FROM anchors WHERE ring_id = ?")
                .withLong(ringId)
                .fetchLongOrElse(0L, 0L);
    }

    /**
     * LIMIT 1 returns just one checksum when several rows share the class hash, with no ORDER BY
     * to say which.
     */
    public String getChecksum(long classHash) {
        return ZeuSqlite.prepare(readConn, "SELECT checksum FROM anchors WHERE class_hash = ? LIMIT 1")
                .withLong(classHash)
                .fetchStringOrElse(null, null);
    }

    public Map<Long, Long> getAllChecksumsAndCreationTime() {
        return ZeuSqlite.prepare(readConn, "SELECT checksum_hash, creation_time FROM anchors").fetchLongsMapOrElse(null);
    }
    
    /**
     * The whole set is written into one IN list. The cache is cleared for each hash only after the
     * delete reports a result, so on failure cached mappings stay as they were.
     */
    public boolean removeClasses(TLongSet checksumHashs) {
        Integer result = ZeuSqlite.prepare(anchorsDB)
                .substituteLongs("DELETE FROM anchors WHERE checksum_hash IN (${checksums})", "${checksums}", checksumHashs, Integer.MAX_VALUE)
                .execute();
        if (result == null) {
            return false;
        }
        for (TLongIterator it = checksumHashs.iterator(); it.hasNext();) {
            long value = it.next();
            checksumHashToRingIdCache.invalidate(value);
        }
        logger.info("Removed {} classes from class storage database (anchors)", result);
        return result != null;
    }
    
    /**
     * Keys are hex checksums and values are class hashes. Checksums are UNIQUE in the table, so no
     * row overwrites another in the map.
     */
    public TObjectLongMap<String> getEntityChecksumsAndHashes(long ringId, long barrier) {
        TObjectLongMap<String> checksumsAndHashes = new TObjectLongHashMap<>();
        boolean succeeded = ZeuSqlite.prepare(readConn, "SELECT checksum, class_hash FROM anchors WHERE ring_id = ? AND rowid <= ?")
                .withLong(ringId)
                .withLong(barrier)
                .executeQuery(new ZeuSqliteQuery.ResultSetFetcher<Boolean>() {

                    @Override
                    public Boolean run(ZeuSqliteResultSet result, Boolean fetchedResult) throws Exception {
                        if (result == null) {
                            return false;
                        }
                        // A fetched result already equal to false short-circuits without reading
                        // rows.
                        if (fetchedResult != null && !fetchedResult.booleanValue()) {
                            return false;
                        }
                        while (result.next()) {
                            String checksumHex = result.getString(1);
                            long classHash = result.getLong(2);
                            checksumsAndHashes.put(checksumHex, classHash);
                        }
                        return true;
                    }
                }, false);
        // On failure the caller gets null rather than a partly filled map.
        if (!succeeded) {
            logger.error("Error getting checksums and hashes for ring {} with barrier {} (local class storage).", ringId, barrier);
            return null;
        }
        return checksumsAndHashes;
    }
    
    public Set<String> getEntityChecksums(long ringId, long barrier) {
        return ZeuSqlite.prepare(readConn, "SELECT checksum FROM anchors WHERE ring_id = ? AND rowid <= ?")
                .withLong(ringId)
                .withLong(barrier)
                .fetchStringSetOrElse(null);
    }

    public Long getTotalAnchors() {
        return ZeuSqlite.prepare(readConn, "SELECT COUNT(*) FROM anchors").fetchLongOrElse(-1L, 0L);
    }

    public Long getTotalRings() {
        return ZeuSqlite.prepare(readConn, "SELECT COUNT(DISTINCT ring_id) FROM anchors").fetchLongOrElse(-1L, 0L);
    }

    public TLongSet getRings() {
        return ZeuSqlite.prepare(readConn, "SELECT DISTINCT ring_id FROM anchors").fetchLongSetOrElse(null);
    }

    public boolean classExists(long checksumHash) {
        return ZeuSqlite.prepare(readConn, "SELECT COUNT(*) FROM anchors WHERE checksum_hash = ?")
                .withLong(checksumHash)
                .fetchLongOrElse(0L, 0L) > 0L;
    }

    /**
     * The column order here must match the parameter indexes 1 to 5 that addClass binds.
     */
    public ZeuSqliteBatch createAddClassBatch() {
        return ZeuSqliteBatch.create(anchorsDB, "INSERT INTO anchors (checksum_hash, checksum, class_hash, ring_id, creation_time) VALUES (?, ?, ?, ?, ?)", Long.MAX_VALUE);
    }
    
    /**
     * The ring mapping is cached before the row is bound, and the row is only queued in the batch,
     * so getRingId can answer for this class before the batch reaches the database.
     */
    public boolean addClass(ZeuSqliteBatch batch, ZeusClass clazz, long ringId) {
        checksumHashToRingIdCache.put(clazz.getChecksumHash(), ringId);
        ZeuSqlitePreparedStatement statement = batch.getStatement();
        try {
            statement.setLong(1, clazz.getChecksumHash());
            statement.setString(2, clazz.getChecksum());
            statement.setLong(3, clazz.getClassHash());
            statement.setLong(4, ringId);
            // creation_time is stored as epoch milliseconds in place of the table's
            // CURRENT_TIMESTAMP default, so getAllChecksumsAndCreationTime can read it back as a
            // long.
            statement.setLong(5, System.currentTimeMillis());
            batch.addBatch();
            return true;
        } catch (Exception e) {
            logger.error("Error adding anchor {} to local class storage batch operation.", clazz, e);
            return false;
        }
    }
    
    /**
     * Returns true at once while the flag is set. Otherwise it checks each class not in
     * failedClasses against the table, and the first one missing sets the flag and returns true.
     * An empty list, or a list whose classes all exist or all failed, returns false.
     */
    public boolean seenNewClass(List<ZeusClass> classes, Set<ZeusClass> failedClasses) {
        if (seenNewClasses) {
            return true;
        }
        if (classes.isEmpty()) {
            return false;
        }
        for (ZeusClass clazz : classes) {
            if (failedClasses.contains(clazz)) {
                continue;
            }
            long checksumHash = clazz.getChecksumHash();
            if (!classExists(checksumHash)) {
                seenNewClasses = true;
                return true;
            }
        }
        return false;
    }
    
    public void resetSeenNewClass() {
        seenNewClasses = false;
    }

    /**
     * Builds a line such as "(lines: 12) (rings: 3) (size: 8192) (wal: 0) (barrier: 12)". Any
     * exception becomes an error text in place of the stats.
     */
    public String singleLineStats() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("(lines: ").append(getTotalAnchors()).append(") ")
                    .append("(rings: ").append(getTotalRings()).append(") ")
                    .append("(size: ").append((anchorsDB.canRead() ? anchorsDB.length() : "not exists")).append(") ")
                    .append("(wal: ").append((anchorsWalDB.canRead() ? anchorsWalDB.length() : "not exists")).append(") ")
                    .append("(barrier: ").append(getBarrier()).append(")");
            return sb.toString();
        } catch (Exception e) {
            return "error getting stats " + e.getMessage();
        }
    }

    /**
     * Every push is matched by a pop in the finally block, even when the query throws.
     */
    public TLongObjectMap<String> getEntities(TLongSet rings, long barrier) {
        try {
            ThrottlingManager.getInstance().push("ZeusAnchors.getEntities");
            return internalGetEntities(rings, barrier);
        }
        finally {
            ThrottlingManager.getInstance().pop();
        }
    }
    
    private TLongObjectMap<String> internalGetEntities(TLongSet rings, long barrier) {
        TLongObjectMap<String> entities = new TLongObjectHashMap<>();
        // An empty ring set returns an empty map without building an IN () query.
        if (rings.isEmpty()) {
            return entities;
        }
        final GetEntitiesContext context = new GetEntitiesContext();
        // Ordering by ring_id keeps each ring's rows together so digestEntity can end a ring when
        // the id changes. Ordering by checksum feeds the bytes in a fixed order, so the same set
        // of checksums always gives the same digest.
        boolean succeeded = ZeuSqlite.prepare(readConn)
                .substituteLongs("SELECT ring_id, checksum FROM anchors WHERE ring_id IN (${rings}) AND rowid <= ? ORDER BY ring_id, checksum", "${rings}", rings, Integer.MAX_VALUE)
                .withLong(barrier)
                .executeQuery(new ZeuSqliteQuery.ResultSetFetcher<Boolean>() {

                    @Override
                    public Boolean run(ZeuSqliteResultSet result, Boolean fetchedResult) throws Exception {
                        if (result == null) {
                            return false;
                        }
                        if (fetchedResult != null && !fetchedResult.booleanValue()) {
                            return false;
                        }
                        // One extra pass after the last row (ring -1) flushes the digest of the last ring
                        boolean processResult = true;
                        while (processResult) {
                            // Called once per row, and once more for the closing pass.
                            ThrottlingManager.getInstance().throttle();
                            processResult = result.next();
                            long ringId = processResult ? result.getLong(1) : -1;
                            String checksumHex = processResult ? result.getString(2) : null;
                            digestEntity(ringId, checksumHex, entities, context);
                        }
                        return true;
                    }
                }, false);
        // On failure null is returned, even if some rings were already digested.
        if (!succeeded) {
            logger.error("Error getting entities for rings {} with barrier {} (local class storage).", rings, barrier);
            return null;
        }
        return entities;
    }

    /**
     * When the ring id changes, the open digest is finished, stored as hex under the previous
     * ring, and a fresh digest is started. Example: rows (5,"aa"), (5,"bb"), (7,"cc"), then the
     * closing call (-1, null). Ring 5 is stored with the digest of bytes aa bb when 7 arrives, and
     * ring 7 is stored when -1 arrives. The first row only starts a digest, because none is open
     * yet.
     */
    protected void digestEntity(long ringId, String checksumHex, TLongObjectMap<String> result, GetEntitiesContext context) {
        if (context.lastRing != ringId) {
            if (context.digest != null) {
                byte[] classpathChecksum = context.digest.digest();
                String classpathChecksumHex = HexUtil.toHexString(classpathChecksum);
                result.put(context.lastRing, classpathChecksumHex);
            }
            context.reset(ringId);
        }
        // Only the closing call passes null, after the last ring has been stored.
        if (checksumHex == null) {
            return;
        }
        try {
            // The digest is fed the decoded bytes, not the hex text. A checksum that fails to
            // decode is logged and left out, and its ring still gets a digest of its other
            // checksums.
            byte[] checksumBytes = Hex.decodeHex(checksumHex.toCharArray());
            context.digest.update(checksumBytes);
        } catch (Exception e) {
            logger.error("Failed to get bytes of checksum {} (local class storage).", checksumHex, e);
        }
    }
    
    /**
     * Per-query state for getEntities: the ring now being digested and its open digest. It starts
     * with ring -1 and no digest.
     */
    private class GetEntitiesContext {
        private final ChecksumCreator checksumCreator = ChecksumCreator.getPlainInstance();
        public long lastRing = -1;
        public MessageDigest digest = null;

        public GetEntitiesContext() {
        }

        public void reset(long ringId) {
            this.lastRing = ringId;
            this.digest = checksumCreator.createDigest();
        }
    }
}
