/*
 * Moves data out of an old SQLite file in a directory by running a list of migrations in order
 * over one connection to that file, then deletes the file. Each default migration attaches the
 * target database under a nickname, runs its insert query and detaches it.
 */
package com.welbezo.bugtale.service.zeus.migrate;

import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utility for migrating an old database to its latest version. Primarily operates by copying entries from a table
 * of a given database to another.
 *
 */
public class ZeusMigratorUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZeusMigratorUtil.class);

    public static void migrate(String migrationTitle, File dir, String oldDbName, DBMigration... migrations) {
        File oldDb = new File(dir, oldDbName);
        // With no old file there is nothing to migrate and nothing is deleted.
        if (!oldDb.exists()) {
            return;
        }
        ZeuSqliteConnection oldDbConn = null;
        try {
            oldDbConn = ZeuSqlite.getNewConnection(oldDb, false);
            // The first migration that throws stops the rest; the error is logged rather than
            // passed on.
            for (DBMigration migration : migrations) {
                migration.migrate(oldDbConn);
            }
            logger.info(migrationTitle + " migrated successfully.");
        } catch (Exception e) {
            logger.error(migrationTitle + " migration failed.", e);
        } finally {
            ZeuSqlite.close(oldDbConn);
            // The old file is deleted whether the migrations succeeded or failed.
            FileUtils.deleteQuietly(oldDb);
        }
    }

    public static class DBMigration {

        protected final File dbFile;
        protected final String insertQuery;
        protected final String dbNickName;

        public DBMigration(File dbFile, String insertQuery, String dbNickName) {
            this.dbFile = dbFile;
            this.insertQuery = insertQuery;
            this.dbNickName = dbNickName;
        }

        /**
         * A null result from execute counts as failure at each of the three steps; the insert
         * query runs on the same connection while the target is attached, so it can refer to the
         * target's tables through the nickname.
         */
        public void migrate(ZeuSqliteConnection dbConn) throws Exception {
            // Quotes in the path are doubled so the SQL string literal stays intact
            if (ZeuSqlite.prepare(dbConn, "ATTACH DATABASE '" + dbFile.getAbsolutePath().replace("'", "''") + "' AS '" + dbNickName + "'").execute() == null) {
                throw new IllegalStateException("Can't attach to " + dbFile);
            }
            if (ZeuSqlite.prepare(dbConn, insertQuery).execute() == null) {
                throw new IllegalStateException("Insertion into " + dbFile + " failed");
            }
            if (ZeuSqlite.prepare(dbConn, "DETACH DATABASE '" + dbNickName + "'").execute() == null) {
                throw new IllegalStateException("Can't detach from " + dbFile);
            }
        }

    }

}
