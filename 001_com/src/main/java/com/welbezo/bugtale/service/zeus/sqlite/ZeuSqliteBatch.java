/*
 * Collects parameterised rows into a prepared statement batch for one SQLite database file and
 * writes them together in a single transaction. A caller gets an instance from a create factory,
 * binds values through getStatement, calls addBatch with a weight, and checks flushNeeded to
 * decide when to flush. Weights add up until they reach maxBatchWeight. The count and weight reset
 * only after a commit succeeds. The batch closes its connection only if it opened that connection
 * itself.
 */
package com.welbezo.bugtale.service.zeus.sqlite;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.util.filesystem.FileUtil;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeuSqliteBatch {
    private final static Logger logger = LoggerFactory.getLogger(ZeuSqliteBatch.class);

    private final File dbFile;

    private final ZeuSqliteConnection conn;
    private final ZeuSqlitePreparedStatement batch;
    private final boolean shouldCloseConnection;

    private final long maxBatchWeight;
    private int countStatements;
    private long batchWeight;


    /**
     * Uses a connection supplied by the caller, which this batch never closes.
     */
    public static ZeuSqliteBatch create(File dbFile, ZeuSqliteConnection conn, String sql,
                                        long maxBatchWeight) {
        return create(dbFile, conn, sql, false, maxBatchWeight);
    }
    /**
     * Opens its own connection and takes ownership of it; returns null if no connection can be
     * obtained.
     */
    public static ZeuSqliteBatch create(File dbFile, String sql, long maxBatchWeight) {
        ZeuSqliteConnection conn = ZeuSqlite.getNewConnection(dbFile, false);
        if (conn == null) {
            logger.error("Unable to get connection for local class storage batch operation.");
            return null;
        }
        return create(dbFile, conn, sql, true, maxBatchWeight);
    }
    /**
     * If preparing the statement fails, it closes the connection only when owned and returns null,
     * so callers must check for null.
     */
    private static ZeuSqliteBatch create(File dbFile, ZeuSqliteConnection conn,
                                         String sql, boolean takeOwnership,
                                         long maxBatchWeight) {
        try {
            ZeuSqlitePreparedStatement batch = conn.prepareStatement(sql);
            return new ZeuSqliteBatch(dbFile, conn, batch, takeOwnership, maxBatchWeight);
        } catch (Exception e) {
            logger.error("Error creating local class storage prepared statement: {}.", sql, e);
            if (takeOwnership) {
                ZeuSqlite.close(conn);
            }
            return null;
        }
    }

    private ZeuSqliteBatch(File dbFile, ZeuSqliteConnection conn,
                          ZeuSqlitePreparedStatement batch,
                          boolean takeOwnership,
                          long maxBatchWeight) {
        this.dbFile = dbFile;

        this.conn = conn;
        this.batch = batch;
        this.shouldCloseConnection = takeOwnership;

        this.maxBatchWeight = maxBatchWeight;
        this.batchWeight = 0;
        this.countStatements = 0;
    }

    public ZeuSqlitePreparedStatement getStatement() {
        return batch;
    }
    public int batchSize() {
        return countStatements;
    }

    public void addBatch() throws SQLException {
        addBatch(1);
    }
    public void addBatch(long batchWeight) throws SQLException {
        this.batch.addBatch();
        this.countStatements++;
        this.batchWeight += batchWeight;
    }

    /**
     * Becomes true once the summed weights reach the limit; with a limit of 100, five addBatch(20)
     * calls give 100 >= 100.
     */
    public boolean flushNeeded() {
        return this.batchWeight >= maxBatchWeight;
    }

    /**
     * Always requests a WAL checkpoint, and the finally block closes the batch even if flush
     * throws.
     */
    public int[] flushAndClose() {
        try {
            return flush(true);
        } finally {
            close();
        }
    }
    public int[] flush(boolean walCheckpoint) {
        if (ZeusManager.shouldLog()) {
            logger.info("About to run batch of {} statements on {}", countStatements, getShortFile());
        }

        // writes are synchronized per db file
        synchronized (dbFile) {
            // Set only between a successful BEGIN and END, so a rollback is attempted only while a
            // transaction is open; the lock on dbFile applies to callers holding the same File
            // object.
            boolean inTransaction = false;
            try {
                // With no pending statements, no transaction is opened and an empty array is
                // returned rather than null.
                int[] result = new int[0];
                if (countStatements > 0) {
                    // run the whole batch in a single transaction
                    ZeuSqlite.prepare(this.conn, "BEGIN TRANSACTION").execute();
                    inTransaction = true;
                    result = this.batch.executeBatch();
                    ZeuSqlite.prepare(this.conn, "END TRANSACTION").execute();
                    inTransaction = false;
                    // Reached only after END TRANSACTION succeeds, so a failed batch keeps its
                    // count and weight.
                    countStatements = 0;
                    this.batchWeight = 0;
                }

                // Runs even when no statements were pending, so a flush with an empty batch can
                // still checkpoint.
                if (walCheckpoint) {
                    ZeuSqlite.prepare(conn, "PRAGMA wal_checkpoint(RESTART)").executeQuery();
                }

                return result;
            } catch (Exception e) {
                logger.error("Error running local class storage batch operation.", e);
                if (inTransaction) {
                    try {
                        ZeuSqlite.prepare(this.conn, "ROLLBACK").execute();
                    } catch (Exception re) {
                        logger.error("Error rolling back local class storage batch operation.", re);
                    }
                }
                // Null reports failure, unlike the empty array returned for an empty batch.
                return null;
            }
        }
    }

    public void close() {
        ZeuSqlite.close(this.batch);
        if (this.shouldCloseConnection) {
            ZeuSqlite.close(this.conn);
        }
    }

    /**
     * Gives the database path relative to the ZEUS work folder, as shown in log messages.
     */
    public String getShortFile() {
        return FileUtil.relativize(ServiceWorkFolders.ZEUS, dbFile.getAbsolutePath());
    }
}
