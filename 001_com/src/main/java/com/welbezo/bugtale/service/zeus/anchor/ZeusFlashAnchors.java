/*
 * Adds an in-memory layer over an existing anchors store. The layer shares the parent's database
 * file and read connection and keeps its own SQLite table in memory. addClass queues each class in
 * the parent's batch and also writes it to the memory table. Lookups, duplicate checks and counts
 * first consult the memory table and then the parent's table on disk, so classes added through
 * this instance are visible before the batch is written. close drops the memory database.
 */
package com.welbezo.bugtale.service.zeus.anchor;

import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusFlashAnchors extends ZeusAnchors {
    private static final Logger flashLogger = LoggerFactory.getLogger(ZeusFlashAnchors.class);
    
    private final ZeuSqliteConnection conn;
    
    public ZeusFlashAnchors(ZeusAnchors parent) {
        super(parent);
        // A ":memory:" connection gets its own private database, which is lost when the connection
        // closes. The schema is the same as the file table's, so the same statements run on both.
        conn = ZeuSqlite.getNewConnection(":memory:", new Properties(), false);
        if (ZeuSqlite.prepare(conn, "CREATE TABLE IF NOT EXISTS anchors(checksum_hash NUMERIC PRIMARY KEY,checksum TEXT UNIQUE NOT NULL,class_hash INTEGER NOT NULL,ring_id INTEGER NOT NULL,creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP)").execute() == null) {
            flashLogger.error("Error creating local class storage flashed anchors table.");
        }
        if (ZeuSqlite.prepare(conn, "CREATE INDEX IF NOT EXISTS anchors_index1 ON anchors(ring_id, class_hash, checksum_hash)").execute() == null) {
            flashLogger.error("Error creating first local class storage flashed anchors table index.");
        }
        if (ZeuSqlite.prepare(conn, "CREATE INDEX IF NOT EXISTS anchors_index2 ON anchors(class_hash)").execute() == null) {
            flashLogger.error("Error creating second local class storage flashed anchors table index.");
        }
    }

    @Override
    public boolean addClass(ZeuSqliteBatch batch, ZeusClass clazz, long ringId) {
        // A class is written to memory only after it was queued in the batch. The result of the
        // memory insert is not checked.
        if (!super.addClass(batch, clazz, ringId)) {
            return false;
        }
        ZeuSqlite.prepare(conn, "INSERT INTO anchors (checksum_hash, checksum, class_hash, ring_id, creation_time) VALUES (?, ?, ?, ?, ?)")
                .withLong(clazz.getChecksumHash())
                .withString(clazz.getChecksum())
                .withLong(clazz.getClassHash())
                .withLong(ringId)
                .withLong(System.currentTimeMillis())
                .execute();
        return true;
    }
    
    @Override
    public Long getRingId(long checksumHash) { 
        // A hit in memory wins, and only a miss falls through to the parent's cache and disk
        // lookup. Memory hits are not put into the cache.
        Long result = ZeuSqlite.prepare(conn, "SELECT ring_id FROM anchors WHERE checksum_hash = ?").withLong(checksumHash).fetchLongOrElse(null, null);
        if (result == null) {
            return super.getRingId(checksumHash);
        }
        return result;
    }
    
    @Override
    public boolean isDuplicatedClassHashInRing(long classHash, long checksumHash, long ringId) {
        boolean result = ZeuSqlite.prepare(conn, "SELECT COUNT(*) FROM anchors WHERE ring_id = ? AND class_hash = ? AND checksum_hash != ?")
                .withLong(ringId)
                .withLong(classHash)
                .withLong(checksumHash)
                .fetchLongOrElse(0L, 0L) > 0L;
        // A match in memory is enough to answer true without querying the disk table.
        if (result) {
            return true;
        }
        return super.isDuplicatedClassHashInRing(classHash, checksumHash, ringId);
    }
    
    @Override
    public long getCountClassesInRing(long ringId) {
        // The two counts are added as they stand, so a class present in both the memory and disk
        // tables counts in both.
        long result = ZeuSqlite.prepare(conn, "SELECT COUNT(*) FROM anchors WHERE ring_id = ?")
                .withLong(ringId)
                .fetchLongOrElse(0L, 0L);
        return result + super.getCountClassesInRing(ringId);
    }
    
    public void close() {
        ZeuSqlite.close(conn);
    }
}
