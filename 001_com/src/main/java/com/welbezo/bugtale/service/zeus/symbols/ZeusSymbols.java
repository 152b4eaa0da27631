/*
 * Keeps a SQLite table that maps numeric hash values to their original text, and answers batch
 * lookups against it. Construction creates the table, merges any legacy per-jar databases into it,
 * and then opens the long-lived connection that getTotalSymbols, singleLineStats and convert
 * share. Writers work through batches created against the same database file. convert returns only
 * the hashes it finds, so callers must handle keys that are missing from the map.
 */
package com.welbezo.bugtale.service.zeus.symbols;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteQuery;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteResultSet;
import com.welbezo.common.util.filesystem.FileUtil;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusSymbols {
    protected static final Logger logger = LoggerFactory.getLogger(ZeusSymbols.class);

    private static final String DB_FILE_NAME = "symbols.db";

    private final File symbolsDB;
    /**
     * Write-ahead log file beside the database; it is only ever read for its size in the stats
     * line.
     */
    private final File symbolsWalDB;
    /**
     * Opened last in the constructor, after the table exists and migration has finished, and
     * shared by every query method.
     */
    private final ZeuSqliteConnection readConn;

    public ZeusSymbols(File symbolsDir) {
        symbolsDir.mkdirs();
        this.symbolsDB = new File(symbolsDir, DB_FILE_NAME);
        this.symbolsWalDB = new File(symbolsDir, DB_FILE_NAME + "-wal");
        if (ZeusManager.shouldLog()) {
            logger.info("Initializing symbols db {}, Is new? {}",
                    FileUtil.relativize(ServiceWorkFolders.ZEUS, this.symbolsDB.getAbsolutePath()),
                    !this.symbolsDB.exists());
        }

        // A separate connection creates the table and is closed at once, so the table exists
        // before migration inserts into it.
        ZeuSqliteConnection createConn = ZeuSqlite.getNewConnection(this.symbolsDB, false);
        try {
            if (ZeuSqlite.prepare(createConn, "CREATE TABLE IF NOT EXISTS symbols (uvalue NUMERIC PRIMARY KEY, ovalue TEXT NOT NULL)").unsafeExecute() == null) {
                logger.error("Error creating symbols table");
            }
        } finally {
            createConn.close();
        }

        // Migration must run after table creation and before readConn opens, so that queries see
        // the merged rows.
        migrateOldJarSymbols();

        readConn = ZeuSqlite.getNewConnection(this.symbolsDB, true);
    }

    private void migrateOldJarSymbols() {
        // Legacy databases live in a JarDB folder under the work root; when there is no folder,
        // migration is skipped.
        File jarDbFolder = new File(ServiceWorkFolders.TAKIPI_WORK + "JarDB");
        if (!jarDbFolder.exists()) {
            return;
        }

        ZeuSqliteConnection symbolsMigrateConn = ZeuSqlite.getNewConnection(this.symbolsDB, false);
        boolean hadFailure = false;
        try {
            // Searches the folder recursively for files ending in .db.
            Collection<File> dbFiles = FileUtils.listFiles(jarDbFolder, new String[]{"db"}, true);
            if (!dbFiles.isEmpty()) {
                logger.info("Migrating old symbols.");
            }

            for (File dbFile : dbFiles) {
                try {
                    // Every legacy file is attached under the same alias m, so it must be detached
                    // before the next one can be attached.
                    if (ZeuSqlite.prepare(symbolsMigrateConn, "ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS 'm'").execute() == null) {
                        throw new IllegalStateException("can't attach to " + dbFile);
                    }

                    // Columns map by position: the converted hash goes to uvalue and the original
                    // text to ovalue. Hashes already present keep their existing text.
                    if (ZeuSqlite.prepare(symbolsMigrateConn, "INSERT OR IGNORE INTO symbols SELECT converted, original FROM m.jar_symbols").execute() == null) {
                        throw new IllegalStateException("insertion from " + dbFile);
                    }

                    if (ZeuSqlite.prepare(symbolsMigrateConn, "DETACH DATABASE 'm'").execute() == null) {
                        throw new IllegalStateException("can't detach from " + dbFile);
                    }

                    // A file is deleted only after attach, insert and detach have all succeeded.
                    FileUtils.deleteQuietly(dbFile);
                } catch (Exception e) {
                    logger.error("Failed to merge file: {}", dbFile, e);
                    hadFailure = true;
                    // Detaching here frees the alias m for the next file; the result is ignored
                    // because the attach may never have happened.
                    ZeuSqlite.prepare(symbolsMigrateConn, "DETACH DATABASE 'm'").execute();
                }
            }
        } finally {
            symbolsMigrateConn.close();
        }

        logger.info("Migrating finished.");
        // If any file failed, the folder stays, so that file is tried again on a later start;
        // files already merged are gone by then.
        if (!hadFailure) {
            FileUtils.deleteQuietly(jarDbFolder);
        }
    }

    /**
     * Batches open against the database file itself, not through readConn.
     */
    public ZeuSqliteBatch createBatch(String query, int maxBatchWeight) {
        return ZeuSqliteBatch.create(symbolsDB, query, maxBatchWeight);
    }

    public long getTotalSymbols() {
        return ZeuSqlite.prepare(readConn, "SELECT COUNT(*) FROM symbols").fetchLongOrElse(-1L, 0L);
    }

    public String singleLineStats() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("(lines: ").append(getTotalSymbols());
            // Example output: (lines: 12) (size: 8192) (wal: not exists) followed by a trailing
            // space; canRead is false for a missing file.
            sb.append(") (size: ").append(symbolsDB.canRead() ? symbolsDB.length() : "not exists");
            sb.append(") (wal: ").append(symbolsWalDB.canRead() ? symbolsWalDB.length() : "not exists");
            sb.append(") ");
            return sb.toString();
        } catch (Exception e) {
            return "error getting stats " + e.getMessage();
        }
    }

    public TLongObjectMap<String> convert(final TLongSet values) {
        final TLongObjectMap<String> conversionMap = new TLongObjectHashMap<String>();
        // An empty set returns an empty map without touching the database.
        if (values.isEmpty()) {
            return conversionMap;
        }

        // The set's values replace the ${values} marker to build the IN list.
        boolean succeeded = ZeuSqlite.prepare(readConn)
                .substituteLongs("SELECT uvalue, ovalue FROM symbols WHERE uvalue IN (${values})", "${values}", values, Integer.MAX_VALUE)
                .executeQuery(new ZeuSqliteQuery.ResultSetFetcher<Boolean>() {

                    @Override
                    public Boolean run(ZeuSqliteResultSet result, Boolean fetchedResult) throws Exception {

                        if (result == null) {
                            return false;
                        }

                        // An explicit false from an earlier fetch is kept rather than overwritten.
                        if (fetchedResult != null && !fetchedResult) {
                            return false;
                        }

                        // Each row gives the hash, then the text, by column position; hashes with
                        // no row are simply absent from the map.
                        while (result.next()) {
                            long uvalue = result.getLong(1);
                            String ovalue = result.getString(2);
                            conversionMap.put(uvalue, ovalue);
                        }

                        return true;
                    }
                }, false);

        // On failure the map is still returned, possibly empty, and only the log entry shows that
        // something went wrong.
        if (!succeeded) {
            logger.error("Error getting values for conversion");
        }
        return conversionMap;
    }
}
