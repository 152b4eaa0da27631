/*
 * Keeps a SQLite table in checksums.db that maps a long checksum hash to a text "demolished"
 * checksum. The constructor creates the directory and keeps one connection in readConn for the
 * lookup and count queries. It then creates the table through a second connection, which it closes
 * at once. Inserts go through a batch and deletes through a statement, both built on the database
 * file rather than on readConn. addChecksums streams a Trove map into the insert batch under
 * throttling, and singleLineStats reports the row count plus the sizes of the database file and
 * its write-ahead log.
 */
package com.welbezo.bugtale.service.zeus.checksum;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteQuery;
import com.welbezo.common.util.filesystem.FileUtil;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusChecksums {
	private static final Logger logger = LoggerFactory.getLogger(ZeusChecksums.class);
	
	private static final String DB_FILE_NAME = "checksums.db";
	
	private final File checksumsDB;
	/**
	 * Named by appending "-wal" to the database name, as SQLite does for its write-ahead log. It
	 * is only used to report its size in singleLineStats.
	 */
	private final File checksumsWalDB;
	
	private final ZeuSqliteConnection readConn;
	
	
	public ZeusChecksums(File checksumsDir) {
		// The boolean result of mkdirs is ignored, and the call does nothing when the directory
		// already exists.
		checksumsDir.mkdirs();
		checksumsDB = new File(checksumsDir, DB_FILE_NAME);
		checksumsWalDB = new File(checksumsDir, DB_FILE_NAME + "-wal");
		
		readConn = ZeuSqlite.getNewConnection(checksumsDB, true);
		
		if (ZeusManager.shouldLog()) {
			logger.info("Initializing checksums db {}, Is new? {}",
					FileUtil.relativize(ServiceWorkFolders.ZEUS, checksumsDB.getAbsolutePath()),
					! checksumsDB.exists());
		}
		
		ZeuSqliteConnection createConn = ZeuSqlite.getNewConnection(checksumsDB, false);
		try {
			// INTEGER PRIMARY KEY makes checksum_hash the rowid, so each hash is stored at most
			// once. UNIQUE on demolished_checksum stops the same text from being stored under two
			// hashes. IF NOT EXISTS lets this run again every time the store is reopened.
			ZeuSqliteQuery createChecksumsTableStatement = ZeuSqlite.prepare(createConn,
						"CREATE TABLE IF NOT EXISTS checksums(" +
							"checksum_hash INTEGER PRIMARY KEY," +
							"demolished_checksum TEXT UNIQUE NOT NULL" +
						")");
			Integer createResult = createChecksumsTableStatement.unsafeExecute();
			// A null result only gets logged; construction still finishes, and later queries run
			// against whatever table state exists.
			if (createResult == null) {
				logger.error("Error creating local class storage checksums table.");
			}
		} finally {
			// Closing in finally releases the creation connection even when prepare or execute
			// throws.
			createConn.close();
		}
	}
	
	public String singleLineStats() {
		// Any exception from the count or the file checks becomes a message string, so the stats
		// call itself does not throw.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("(lines: ").append(getTotalChecksums()).append(")");
			// Reports the length in bytes when the file is readable, and "not exists" otherwise.
			sb.append(" (size: ").append(checksumsDB.canRead() ? checksumsDB.length() : "not exists").append(")");
			sb.append(" (wal: ").append(checksumsWalDB.canRead() ? checksumsWalDB.length() : "not exists").append(")");
			return sb.toString();
		} catch (Exception e) {
			return "error getting stats " + e.getMessage();
		}
	}
	
	public String getDemolishedChecksum(long checksumHash) {
		ZeuSqliteQuery estimateStatement = ZeuSqlite.prepare(readConn,
				"SELECT demolished_checksum FROM checksums WHERE checksum_hash = ?");
		// Both fallback arguments are null, so the caller gets null whenever the query yields no
		// value.
		return estimateStatement.withLong(checksumHash).fetchStringOrElse(null, null);
	}
	
	public boolean addChecksums(TLongObjectHashMap<String> classChecksumHashToDemolished) {
		// Only a null map takes this early exit and counts as success. An empty map still creates
		// and flushes an empty batch.
		if (classChecksumHashToDemolished == null) {
			if (ZeusManager.shouldLog()) {
				logger.info("Adding demolished checksums, map is empty");
			}
			return true;
		}
		
		if (ZeusManager.shouldLog()) {
			logger.info("New demolished checksums added {}", classChecksumHashToDemolished.size());
		}
		
		ZeuSqliteBatch checksumsBatch = null;
		try {
			// push here is matched by pop in the finally block, and throttle runs once for each
			// map entry.
			ThrottlingManager.getInstance().push("ZeusChecksums.addChecksums");
			checksumsBatch = createAddClassBatch();
			if (checksumsBatch == null) {
				logger.error("Unable to create checksums processor batch. Demolished checksum mapping cannot be used (local class storage).");
				return false;
			}
			
			TLongObjectIterator<String> iter = classChecksumHashToDemolished.iterator();
			while (iter.hasNext()) {
				iter.advance();
				
				ThrottlingManager.getInstance().throttle();
				
				// Each entry becomes one parameter set. INSERT OR IGNORE silently skips a row
				// whose hash or demolished text is already stored.
				addClass(checksumsBatch, iter.key(), iter.value());
			}
			return true;
			
		} catch (Exception e) {
			logger.error("Error adding local class storage checksums mapping of logical to demolished class checksum.", e);
			return false;
		} finally {
			if (checksumsBatch != null) {
				// Runs on both the success path and the exception path, so rows queued before an
				// error are still flushed.
				checksumsBatch.flushAndClose();
			}
			ThrottlingManager.getInstance().pop();
		}
	}
	
	/**
	 * Binds the hash to parameter 1 and the text to parameter 2, following the column order of the
	 * INSERT. A failure is logged and returned as false, not thrown.
	 */
	private boolean addClass(ZeuSqliteBatch batch, long checksumHash, String demolishedChecksum) {
		ZeuSqlitePreparedStatement statement = batch.getStatement();
		
		try {
			statement.setLong(1, checksumHash);
			statement.setString(2, demolishedChecksum);
			
			batch.addBatch();
			
			return true;
		} catch (Exception e) {
			logger.error("Error adding checksum to local class storage batch (hash: {}; demolished: {}).", checksumHash, demolishedChecksum, e);
			return false;
		}
	}
	
	// TODO Extract into a LongSetPagedSqlQuery or something .. like a proper DAO :)
	public boolean removeClasses(TLongSet checksumHashs) {
		// Substitutes the hashes in the set into the IN list placeholder. A null result means
		// failure; any other result is logged as the number of classes removed.
		Integer result = ZeuSqlite.prepare(checksumsDB)
				.substituteLongs("DELETE FROM checksums WHERE checksum_hash IN (${checksums})", "${checksums}", checksumHashs, Integer.MAX_VALUE)
				.execute();
		logger.info("Removed {} classes from class storage database (checksums)", result);
		return result != null;
	}
	
	private ZeuSqliteBatch createAddClassBatch() {
		return ZeuSqliteBatch.create(checksumsDB,
				"INSERT OR IGNORE INTO checksums (checksum_hash, demolished_checksum) VALUES (?, ?)", Long.MAX_VALUE);
	}
	
	public Long getTotalChecksums() {
		ZeuSqliteQuery estimateStatement = ZeuSqlite.prepare(readConn,
				"SELECT COUNT(*) FROM checksums");
		// The two fallbacks are -1 and 0. The validator compares this count with the anchor count.
		return estimateStatement.fetchLongOrElse(-1l, 0l);
	}
}
