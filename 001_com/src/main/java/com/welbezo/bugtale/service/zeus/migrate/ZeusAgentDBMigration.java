/*
 * Copies rows of the old agent table into the agent table of the database file given to the
 * constructor, adding a class key computed from each row's loader index and class hash. Instead of
 * the base class's attach-and-insert step, migrate runs a select on the old connection and hands
 * the result set to migrateResultSet, which uses the constructor's insert query as a batched
 * prepared statement. Rows whose parameters cannot be set or batched are counted as failures and
 * the last such exception is kept; afterwards any failure is logged and that exception is
 * rethrown.
 */
package com.welbezo.bugtale.service.zeus.migrate;

import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteQuery;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteResultSet;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implements DB migration for agents bookkeeping table of the previous DB version.
 *
 */
public class ZeusAgentDBMigration extends ZeusMigratorUtil.DBMigration {

    private static final Logger logger = LoggerFactory.getLogger(ZeusAgentDBMigration.class);

    private int failedClasses = 0;
    private int numClasses = 0;
    private Exception sampleException = null;

    public ZeusAgentDBMigration(File dbFile) {
        super(dbFile, "INSERT OR IGNORE INTO agent (checksum_hash, agent_class_key, loader_index, class_hash, ring_id, creation_time)" +
                      "VALUES (?, ?, ?, ?, ?, ?)", "agents v2");
    }

    /** {@inheritDoc} */
    @Override
    public void migrate(ZeuSqliteConnection oldDbConn) throws Exception {
        ZeuSqlite.prepare(oldDbConn, "SELECT checksum_hash, loader_id, class_hash, ring_id, creation_time FROM agent").executeQuery(
                new ZeuSqliteQuery.ResultSetFetcher<Object>() {
                    @Override
                    public Object run(ZeuSqliteResultSet result, Object fetchedResult) throws Exception {
                        if (result!= null) {
                            migrateResultSet(result);
                        }
                        return null;
                    }
                }, null);
        // The check runs after the whole result set has been processed, so one bad row does not
        // stop the others from being copied.
        if (failedClasses > 0) {
            logger.error("Failed migrating {} out of {} local storage classes.", failedClasses, numClasses);
            if (sampleException != null) {
                throw sampleException;
            }
        }
    }

    protected void migrateResultSet(ZeuSqliteResultSet result) throws SQLException {
        ZeuSqliteBatch batch = null;
        try {
            // The batch writes into dbFile, not the old database, using the insert statement
            // passed to the constructor.
            batch = ZeuSqliteBatch.create(dbFile, insertQuery, Long.MAX_VALUE);
            while (result.next()) {
                numClasses++;
                if (!addEntry(result, batch)) {
                    failedClasses++;
                }
            }
            // Entries still queued in the batch are written by this flush; the finally block
            // closes the batch even when reading a row throws.
            batch.flush(true);
        } finally {
            if (batch != null) {
                batch.close();
            }
        }
    }

    private boolean addEntry(ZeuSqliteResultSet result, ZeuSqliteBatch batch) throws SQLException {
        ZeuSqlitePreparedStatement statement = batch.getStatement();
        // Columns are read outside the try block, so a read failure propagates out of the loop
        // instead of being counted as a failed class.
        long checksumHash = result.getLong(1);
        long loaderIndex = result.getLong(2);
        long classHash = result.getLong(3);
        long ringId = result.getLong(4);
        long creationTime = result.getLong(5);
        try {
            statement.setLong(1, checksumHash);
            // From here on the parameter positions run one ahead of the selected columns, because
            // the computed class key takes the second slot; the old loader_id column feeds
            // loader_index.
            statement.setLong(2, ZeusClass.calcClassKey(loaderIndex, classHash));
            statement.setLong(3, loaderIndex);
            statement.setLong(4, classHash);
            statement.setLong(5, ringId);
            statement.setLong(6, creationTime);
            batch.addBatch();
            return true;
        } catch (Exception e) {
            sampleException = e;
            return false;
        }
    }

}
