package com.welbezo.bugtale.service.zeus.anchor;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.migrate.ZeusMigratorUtil;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.bugtale.service.zeus.symbols.ZeusSymbolsProcessor;
import com.welbezo.common.util.collections.TroveUtil;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.hash.UniversalHasher;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusPhysicalAnchors {
	protected static final Logger logger = LoggerFactory.getLogger(ZeusPhysicalAnchors.class);

	private static final String OLD_DB_FILE_NAME = "p-anchors.db";
	private static final String DB_FILE_NAME = "p-anchors-v2.db";
	private static final String META_DB_FILE_NAME = "p-meta-anchors.db";
	private static final String PENDING_ANCHOR_EXT = ".tkpclass";

	// The class bytes batch is flushed once it holds this many bytes
	private static final long MAX_BATCH_INSERT_SIZE = 5242880L; // up to 5 MB

	// Cache of checksum hashes known to be stored, so known classes are skipped when adding
	private static final long MAX_CHECKSUM_CACHE_SIZE = 10000;

	/**
	 * ConcurrentHashMap accepts no null values, so one shared object marks presence and the map
	 * acts as a set.
	 */
	private static final Object ACCESSED_OBJECT = new Object();

	private final File panchorsDB;
	private final File panchorsWalDB;
	private final File panchorsMetaDB;
	private final File panchorsMetaWalDB;
	private final File pendingsDir;

	private final ZeuSqliteConnection readConn;
	private final ZeuSqliteConnection readMetaConn;

	// Classes read since the last modified time update, collected in memory
	private final ConcurrentMap<Long, Object> accessedClasses; // long is checksum hash only, not complete pkg/checksum

	private final Cache<Long, Boolean> existingChecksumHash;

	public ZeusPhysicalAnchors(File physicalAnchorsDir) {
		physicalAnchorsDir.mkdirs();

		this.panchorsDB = new File(physicalAnchorsDir, DB_FILE_NAME);
		this.panchorsWalDB = new File(physicalAnchorsDir, DB_FILE_NAME + "-wal");
		this.panchorsMetaDB = new File(physicalAnchorsDir, META_DB_FILE_NAME);
		this.panchorsMetaWalDB = new File(physicalAnchorsDir, META_DB_FILE_NAME + "-wal");
		this.pendingsDir = new File(physicalAnchorsDir, "pending");

		this.accessedClasses = new ConcurrentHashMap<>();

		// Check shouldLog() before doing FileUtil.relativize()
		if (ZeusManager.shouldLog()) {
			logger.info("Initializing anchors db {}, Is new? {}",
					FileUtil.relativize(ServiceWorkFolders.ZEUS, panchorsDB.getAbsolutePath()), !panchorsDB.exists());
		}

		// Must run before the CREATE TABLE below, since the page size only applies before the
		// first table exists.
		initDb();

		Integer rows = ZeuSqlite.prepare(panchorsDB, "CREATE TABLE IF NOT EXISTS phy_anchors (" + //
				"checksum_hash INTEGER PRIMARY KEY," + //
				"bytes BLOB NOT NULL)").unsafeExecute();

		if (rows == null) {
			logger.error("Error creating local class storage physical anchors table.");
		}

		Integer metaRows = ZeuSqlite.prepare(panchorsMetaDB, "CREATE TABLE IF NOT EXISTS phy_meta_anchors (" + //
				"checksum_hash INTEGER PRIMARY KEY," + //
				"created_time NUMERIC DEFAULT CURRENT_TIMESTAMP," + //
				"modified_time NUMERIC DEFAULT CURRENT_TIMESTAMP)").unsafeExecute();

		if (metaRows == null) {
			logger.error("Error creating local class storage physical meta anchors table.");
		}

		// The migration inserts into the tables created above, so it must come after them.
		migratePAnchorsToV2(physicalAnchorsDir);

		// Read connections are opened only after migration, so they see the migrated rows.
		this.readConn = ZeuSqlite.getNewConnection(panchorsDB, true);
		this.readMetaConn = ZeuSqlite.getNewConnection(panchorsMetaDB, true);

		// Holds at most 10000 hashes. An evicted hash only costs a redundant insert that the
		// database ignores.
		this.existingChecksumHash = CacheBuilder.newBuilder().maximumSize(MAX_CHECKSUM_CACHE_SIZE).build();
	}

	private void initDb() {
		ZeuSqliteConnection panchorsInitialConn = null;

		try {
			panchorsInitialConn = ZeuSqlite.getNewConnection(panchorsDB, new Properties(), false);

			// Increase the page size from default to 8 KB (must be done before first table creation).
			Integer pragmaRows = ZeuSqlite.prepare(panchorsInitialConn, "PRAGMA page_size = 8192;").execute();

			if (pragmaRows == null) {
				logger.error("Error configuring local class storage physical anchors table (page size).");
			}

			// Use WAL journal mode
			String uSql = "PRAGMA journal_mode=WAL";
			ZeuSqlite.prepare(panchorsInitialConn, uSql).executeQuery();
		} finally {
			// The initial connection is no longer needed
			ZeuSqlite.close(panchorsInitialConn);
		}
	}

	private void migratePAnchorsToV2(File physicalAnchorsDir) {
		ZeusMigratorUtil.DBMigration met1 = new ZeusMigratorUtil.DBMigration(panchorsMetaDB, //
				"INSERT INTO m.phy_meta_anchors SELECT checksum_hash, created_time, modified_time FROM phy_anchors", //
				"m");

		ZeusMigratorUtil.DBMigration met2 = new ZeusMigratorUtil.DBMigration(panchorsDB, //
				"INSERT INTO p.phy_anchors SELECT checksum_hash, bytes FROM phy_anchors", //
				"p");

		ZeusMigratorUtil.migrate("Physical anchors", physicalAnchorsDir, OLD_DB_FILE_NAME, met1, met2);
	}

	/**
	 * Adds the given Java classes directly into local class storage file.
	 * 
	 * @param classes class bytes keyed by their checksum.
	 * @return whether succeeded or not.
	 */
	public boolean addClasses(Map<String, byte[]> classes) {
		List<PendingClassData> pendingClasses = Lists.newArrayList();

		for (Map.Entry<String, byte[]> clazz : classes.entrySet()) {
			String checksum = clazz.getKey();
			byte[] classBytes = clazz.getValue();

			// Rows are keyed by this hash, so two checksums with the same hash are treated as the
			// same class.
			long hash = UniversalHasher.hash(checksum);

			// A cache hit only skips work. A miss still ends in INSERT OR IGNORE, so a class that
			// is already stored is not duplicated.
			if (existingChecksumHash.getIfPresent(hash) != null) {
				// Already known to be stored, skip it
				continue;
			}

			pendingClasses.add(PendingClassProto.create(checksum, classBytes));
		}

		return processPendings(pendingClasses);
	}

	/**
	 * Retrieves the class content from the local class storage for the given checksum hash.
	 * 
	 * @param checksumHash to get corresponding java class from local class storage.
	 * @return the raw bytes of that java class, or null if not found or error reading from storage.
	 */
	public byte[] getClass(long checksumHash) {
		byte[] classBytes = ZeuSqlite.prepare(readConn, //
				"SELECT bytes FROM phy_anchors WHERE checksum_hash = ?") //
				.withLong(checksumHash) //
				.fetchBytesOrElse(null, null);

		if (classBytes == null) {
			return null;
		}

		// Mark the class as accessed; its modified time is updated when pending classes are next processed
		accessedClasses.put(checksumHash, ACCESSED_OBJECT);
		// A class read from storage is known to exist, so a later add of it is skipped.
		existingChecksumHash.put(checksumHash, true);

		return classBytes;
	}

	public long getTotalAnchors() {
		return ZeuSqlite.prepare(readMetaConn, //
				"SELECT COUNT(*) FROM phy_meta_anchors") //
				.fetchLongOrElse(-1L, 0L);
	}

	/**
	 * Tries to read physical anchor pendings from disk and store them in physical anchors file.
	 * 
	 * @return true if there were no errors storing, otherwise false.
	 */
	public boolean processPendings() {
		List<PendingClassData> pendingClasses = Lists.newArrayList();

		try {
			ThrottlingManager.getInstance().push("ZeusPhysicalAnchors.processPendings");

			File[] files = pendingsDir.listFiles();
			// No pending folder or no entries is success with nothing to do.
			if (files == null || files.length == 0) {
				return true;
			}

			for (File subDir : files) {
				ThrottlingManager.getInstance().throttle();

				if (!subDir.isDirectory() || !subDir.canRead()) {
					continue;
				}

				// Only files ending in PENDING_ANCHOR_EXT are taken. Other files are ignored and
				// left in place.
				for (File classFile : subDir.listFiles()) {
					ThrottlingManager.getInstance().throttle();

					PendingClassData pendingFile = PendingClassFile.create(classFile);
					if (pendingFile != null) {
						pendingClasses.add(pendingFile);
					}
				}
			}
		} finally {
			// Popped before the stores run, so this throttling scope never nests with the one
			// pushed while storing.
			ThrottlingManager.getInstance().pop();
		}

		return processPendings(pendingClasses);
	}

	// Stores the given pending classes, whether read from files or given in memory
	private boolean processPendings(List<PendingClassData> pendingClasses) {
		if (pendingClasses.isEmpty()) {
			return true;
		}

		// Writes use their own connections, opened and closed per call, separate from the
		// long-lived read connections.
		ZeuSqliteConnection conn = ZeuSqlite.getNewConnection(panchorsDB, false);
		ZeuSqliteConnection metaConn = ZeuSqlite.getNewConnection(panchorsMetaDB, false);

		try {
			ThrottlingManager.getInstance().push("ZeusPhysicalAnchors.processPendings");

			return internalProcessPendings(conn, metaConn, pendingClasses);
		} finally {
			ZeuSqlite.close(conn);
			ZeuSqlite.close(metaConn);

			ThrottlingManager.getInstance().pop();
		}
	}

	/**
	 * Modified times are only written here, so they are never written on calls that have nothing
	 * to store.
	 */
	private boolean internalProcessPendings(ZeuSqliteConnection conn, ZeuSqliteConnection metaConn,
			List<PendingClassData> pendingClasses) {
		// Lazy process last modified timestamps of classes that were read, before even adding new pendings
		updateModified(metaConn);

		PendingProcessingContext context = new PendingProcessingContext(createClassesBatch(metaConn),
				createBytesBatch(conn));

		try {
			for (PendingClassData pendingClass : pendingClasses) {
				ThrottlingManager.getInstance().throttle();

				processClassFile(pendingClass, context);
			}
		} finally {
			// Runs even if the loop throws, so the last partial batch is written and the meta
			// batch and symbols processor are closed.
			boolean succeeded = context.batchBytesInsert.flushAndClose() != null;

			// Register the last flushed classes in the meta table and close the remaining resources
			context.finishBatchFlush(succeeded, true);
		}

		return !context.hadFailedClasses();
	}

	private void updateModified(ZeuSqliteConnection conn) {
		Set<Long> removedKeys = new HashSet<>();

		if (accessedClasses.isEmpty()) {
			return;
		}

		// The size limit is Long.MAX_VALUE, so the updates are written only by flushAndClose
		// below.
		ZeuSqliteBatch batch = ZeuSqliteBatch.create(panchorsMetaDB, conn, //
				"UPDATE phy_meta_anchors SET modified_time = CURRENT_TIMESTAMP WHERE checksum_hash = ?", //
				Long.MAX_VALUE);

		ZeuSqlitePreparedStatement statement = batch.getStatement();

		// Each key is dropped from the accessed set even when binding it failed, so a failed
		// update is not retried.
		for (Long key : accessedClasses.keySet()) {
			try {
				statement.setLong(1, key);
				batch.addBatch();
			} catch (Exception e) {
				logger.error("Failed updating last modified time of {} in local class storage.", key, e);
			}

			removedKeys.add(key);
		}

		batch.flushAndClose();

		// Remove only the processed keys, others may have been added concurrently
		accessedClasses.keySet().removeAll(removedKeys);
	}

	private void processClassFile(PendingClassData pendingFile, PendingProcessingContext context) {
		// If the file cannot be read this is null, addClass then fails, and the class counts as
		// failed while its file stays on disk.
		byte[] classBytes = pendingFile.readBytes();
		long checksumHash = UniversalHasher.hash(pendingFile.getChecksum());

		try {
			boolean succeeded = addClass(context, checksumHash, classBytes);

			if (!succeeded) {
				context.handleFailedClass();
				return;
			}

			context.handleSucceededClass(pendingFile, checksumHash);
		} catch (Exception ex) {
			logger.error("Failed to add class {} to local class storage physical anchors.", pendingFile, ex);

			context.handleFailedClass();
			return;
		}

		// Symbols are only visited for classes that were stored. A symbols failure is logged but
		// does not count the class as failed.
		try {
			context.symsProcessor.visitClass(classBytes);
		} catch (Exception ex) {
			logger.error("Failed to add class {} {} to local symbols db.", pendingFile, checksumHash, ex);
		}
	}

	/**
	 * The meta batch has no size limit and is never checked for flushing, so meta rows reach the
	 * database only when it is closed on the last batch.
	 */
	private ZeuSqliteBatch createClassesBatch(ZeuSqliteConnection metaConn) {
		return ZeuSqliteBatch.create(panchorsMetaDB, metaConn, //
				"INSERT OR IGNORE INTO phy_meta_anchors (checksum_hash) VALUES(?)", //
				Long.MAX_VALUE);
	}

	private ZeuSqliteBatch createBytesBatch(ZeuSqliteConnection conn) {
		return ZeuSqliteBatch.create(panchorsDB, conn, //
				"INSERT OR IGNORE INTO phy_anchors (checksum_hash, bytes) VALUES(?, ?)", //
				MAX_BATCH_INSERT_SIZE);
	}

	// Adds the class bytes to the context's batch, flushing it when needed
	public boolean addClass(PendingProcessingContext context, long checksumHash, byte[] classBytes) {
		ZeuSqliteBatch bytesBatch = context.batchBytesInsert;
		ZeuSqlitePreparedStatement bytesStatement = bytesBatch.getStatement();

		try {
			bytesStatement.setLong(1, checksumHash);
			bytesStatement.setBytes(2, classBytes);
			// Each class adds its byte length toward MAX_BATCH_INSERT_SIZE. With 50 KB classes
			// that is about 103 classes per flush (5242880 / 51200 ≈ 102.4).
			bytesBatch.addBatch(classBytes.length);

			// Flush once the batch has reached its size limit
			if (bytesBatch.flushNeeded()) {
				boolean succeeded = bytesBatch.flush(false) != null;
				// The class added just now is already in the flushed batch, but its hash and
				// pending file are recorded only after addClass returns, so its meta row and file
				// deletion wait for the next flush.
				context.finishBatchFlush(succeeded, false);
			}

			return true;
		} catch (Exception e) {
			logger.error("Error adding class bytes of {} to local class storage batch.", checksumHash, e);
		}

		return false;
	}

	public boolean removeClasses(TLongSet checksumHashs) {
		// Bytes are deleted first. If that fails, the meta rows and cache are left as they were
		// and false is returned.
		Integer phyResult = ZeuSqlite.prepare(panchorsDB) //
				.substituteLongs("DELETE FROM phy_anchors WHERE checksum_hash IN (${checksums})", "${checksums}",
						checksumHashs, Integer.MAX_VALUE)
				.execute();

		if (phyResult == null) {
			return false;
		}

		Integer metaResult = ZeuSqlite.prepare(panchorsMetaDB) //
				.substituteLongs("DELETE FROM phy_meta_anchors WHERE checksum_hash IN (${checksums})", //
						"${checksums}", checksumHashs, Integer.MAX_VALUE)
				.execute();

		TLongIterator it = checksumHashs.iterator();
		while (it.hasNext()) {
			long value = it.next();
			existingChecksumHash.invalidate(value);
		}

		logger.info("Removed {}/{} classes from class storage database (phy/meta)", phyResult, metaResult);

		// The result reflects only the meta deletion, since the bytes deletion already succeeded.
		return metaResult != null;
	}

	public String singleLineStats() {
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("(lines: ");
			sb.append(getTotalAnchors());
			sb.append(") ");

			sb.append("(size: ");
			// A missing file reports a length of 0, so readability is checked to tell it apart
			// from an empty file.
			sb.append(panchorsDB.canRead() ? panchorsDB.length() : "not exists");
			sb.append(") ");

			sb.append("(wal: ");
			sb.append(panchorsWalDB.canRead() ? panchorsWalDB.length() : "not exists");
			sb.append(") ");

			sb.append(" - META: ");

			sb.append("(size: ");
			sb.append(panchorsMetaDB.canRead() ? panchorsMetaDB.length() : "not exists");
			sb.append(") ");

			sb.append("(wal: ");
			sb.append(panchorsMetaWalDB.canRead() ? panchorsMetaWalDB.length() : "not exists");
			sb.append(")");

			return sb.toString();
		} catch (Exception e) {
			return "error getting stats " + e.getMessage();
		}
	}

	private static interface PendingClassData {
		String getChecksum();

		/**
		 * May return null when the bytes cannot be read.
		 */
		byte[] readBytes();

		/**
		 * Called only after the class's bytes flush succeeded.
		 */
		void delete();
	}

	private static class PendingClassProto implements PendingClassData {
		private final byte[] classBytes;
		private final String checksum;

		public static PendingClassProto create(String checksum, byte[] classBytes) {
			return new PendingClassProto(checksum, classBytes);
		}

		public PendingClassProto(String checksum, byte[] classBytes) {
			this.checksum = checksum;
			this.classBytes = classBytes;
		}

		@Override
		public String getChecksum() {
			return checksum;
		}

		@Override
		public byte[] readBytes() {
			return classBytes;
		}

		@Override
		public void delete() {
			// Nothing to delete, the bytes are only held in memory
		}

		@Override
		public String toString() {
			return checksum;
		}
	}

	private static class PendingClassFile implements PendingClassData {
		private final File file;
		private final String checksum;

		public static PendingClassFile create(File pendingFile) {
			String pendingFileName = pendingFile.getName();
			if (!pendingFileName.endsWith(PENDING_ANCHOR_EXT)) {
				return null;
			}

			// For example, "abc.tkpclass" gives the checksum "abc".
			String checksum = pendingFileName.substring(0, pendingFileName.length() - PENDING_ANCHOR_EXT.length());

			return new PendingClassFile(pendingFile, checksum);
		}

		private PendingClassFile(File file, String checksum) {
			this.file = file;
			this.checksum = checksum;
		}

		@Override
		public String getChecksum() {
			return checksum;
		}

		@Override
		public byte[] readBytes() {
			try {
				return FileUtils.readFileToByteArray(file);
			} catch (Exception e) {
				logger.error("Error reading pending class file: {}.", file, e);
			}

			return null;
		}

		@Override
		public void delete() {
			FileUtils.deleteQuietly(file);
		}

		@Override
		public String toString() {
			return file.getPath();
		}
	}

	private class PendingProcessingContext {
		private final List<PendingClassData> filesToRemove; // Pending classes to delete once their batch is flushed
		private final TLongSet hashesToAdd;

		protected final ZeuSqliteBatch batchClassesInsert;
		protected final ZeuSqliteBatch batchBytesInsert;
		protected final ZeusSymbolsProcessor symsProcessor;

		private int failedClasses;

		protected PendingProcessingContext(ZeuSqliteBatch batchClassesInsert, ZeuSqliteBatch batchBytesInsert) {
			this.filesToRemove = Lists.newArrayList();
			this.hashesToAdd = TroveUtil.createLongHashSet(0L);

			this.batchClassesInsert = batchClassesInsert;
			this.batchBytesInsert = batchBytesInsert;
			this.symsProcessor = ZeusManager.getInstance().createSymbolsProcessor();

			this.failedClasses = 0;
		}

		public void handleFailedClass() {
			failedClasses += 1;
		}

		public void handleSucceededClass(PendingClassData classFile, long checksumHash) {
			// Keep these classes until their batch is flushed
			hashesToAdd.add(checksumHash);
			filesToRemove.add(classFile);
		}

		public boolean hadFailedClasses() {
			return failedClasses != 0;
		}

		/**
		 * Called after every bytes flush. Meta rows are registered and pending files are deleted
		 * only once their bytes flush succeeded. The hash set is cleared either way, so classes of
		 * a failed batch never get a meta row.
		 */
		public void finishBatchFlush(boolean succeeded, boolean lastBatch) {
			if (!succeeded) {
				// Count all classes of the failed batch as failed
				failedClasses += batchBytesInsert.batchSize();
			} else {
				// Bytes were stored, register the classes in the meta table
				ZeuSqlitePreparedStatement classesStatement = batchClassesInsert.getStatement();

				TLongIterator it = hashesToAdd.iterator();
				while (it.hasNext()) {
					long checksumHash = it.next();
					// Bytes are stored, so later adds of this class can be skipped
					existingChecksumHash.put(checksumHash, true);
					try {
						classesStatement.setLong(1, checksumHash);
						batchClassesInsert.addBatch();
					} catch (Exception ex) {
						// The bytes stay stored without a meta row, and the class counts as
						// failed.
						logger.error("Failed to add class {}; its bytes already added.", checksumHash, ex);

						failedClasses += 1;
					}
				}

				// Remove the pending classes that were successfully processed
				for (PendingClassData file : filesToRemove) {
					file.delete();
				}
			}

			filesToRemove.clear();
			hashesToAdd.clear();

			// Last batch, close resources since now we won't use it anymore
			if (lastBatch) {
				// Both are closed only after the last batch, as mid-run flushes still need them.
				symsProcessor.close();

				batchClassesInsert.flushAndClose();
			}
		}
	}
}
