/*
 * Static helpers that open SQLite JDBC connections with one shared configuration and build queries
 * and batches against a file or an open connection. They also close wrapped statements, result
 * sets and connections while tolerating null, and reset the native driver's loading state.
 * Connections use write-ahead logging, NORMAL synchronous mode and a journal size limit. prepare
 * with a connection falls back to the connection's file path once that connection is closed, so a
 * caller holding a closed long-lived connection still gets a query built from the file.
 */
package com.welbezo.bugtale.service.zeus.sqlite;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteJDBCLoader;
import org.sqlite.core.NativeDB;

public class ZeuSqlite {
    private static final Logger logger = LoggerFactory.getLogger(ZeuSqlite.class);

    public static final String WAL_SUFFIX = "-wal";

    /**
     * Passed to setJournalSizeLimit, which caps how large SQLite leaves the WAL file after it is
     * reset.
     */
    private static final int MAX_WAL_FILE_SIZE = 0x400 * 0x400 * 4; // byte count (4mb)

    // shared connection config, created lazily once
    private static volatile Properties defaultConfig;
    /**
     * Double-checked locking: the unsynchronized read keeps the common path lock-free, and the
     * second check inside the lock stops two threads from both building the config. Every
     * connection shares the resulting Properties object.
     */
    private static Properties getSqliteConfig() {
        if (defaultConfig == null) {
            synchronized (ZeuSqlite.class) {
                if (defaultConfig == null) {
                    defaultConfig = createConfig();
                }
            }
        }
        return defaultConfig;
    }
    private static Properties createConfig() {
        SQLiteConfig config = new SQLiteConfig();
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        config.setJournalSizeLimit(MAX_WAL_FILE_SIZE);
        Properties props = config.toProperties();
        props.setProperty("wal_checkpoint", "PASSIVE");
        return props;
    }

    /**
     * Connect to an SQLite database. database file will be created if it does not exist
     * Caller must call ZeuSqlite.close(ZeuSqliteConnection) when done to free resources.
     */
    public static ZeuSqliteConnection getNewConnection(File file, Properties props, boolean longLiving) {
        return getNewConnection(file.getAbsolutePath(), props, longLiving);
    }
    /**
     * Loads the JDBC driver class, then connects. Any failure is logged and yields null, so
     * callers must check the result, as ZeuSqliteBatch.create does.
     */
    public static ZeuSqliteConnection getNewConnection(String path, Properties props, boolean longLiving) {
        try {
            Class.forName("org.sqlite.JDBC");
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path, props);

            return new ZeuSqliteConnection(conn, path, longLiving);
        } catch (Exception e) {
            logger.error("Unable to get local class storage connection to: {}.", path, e);
            return null;
        }
    }
    /**
     * Reopens the same path and hands the new JDBC connection to the existing wrapper, so holders
     * keep their reference. On failure the wrapper stays closed and the error is only logged.
     */
    private static void reviveConnection(ZeuSqliteConnection dbConn, Properties props) {
        String path = dbConn.getPath();
        try {
            Class.forName("org.sqlite.JDBC");
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path, props);

            dbConn.revive(conn);
        } catch (Exception e) {
            logger.error("Unable to revive local class storage connection to: {}.", path, e);
        }
    }
    public static void reviveConnection(ZeuSqliteConnection dbConn) {
        reviveConnection(dbConn, getSqliteConfig());
    }
    public static ZeuSqliteConnection getNewConnection(File file, boolean longLiving) {
        return getNewConnection(file, getSqliteConfig(), longLiving);
    }


    public static void close(ZeuSqliteConnection conn) {
        if (conn != null) {
            conn.close();
        }
    }
    /**
     * Closing errors are logged rather than thrown, so cleanup code can call this unconditionally.
     */
    public static void close(ZeuSqlitePreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
                logger.error("Error closing local class storage statement.", e);
            }
        }
    }
    public static void close(ZeuSqliteResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                logger.error("Error closing local class storage result set.", e);
            }
        }
    }

    // /!\ WARNING /!\ sql *MUST* BE A PARAMETERIZED QUERY! (use '?' for variables!)
    public static ZeuSqliteQuery prepare(File dbFile, String sql) {
        return new ZeuSqliteQuery(dbFile, sql);
    }
    /**
     * Prepares with no SQL, for callers that supply it afterwards, as getSources does with
     * substituteLongs.
     */
    public static ZeuSqliteQuery prepare(File dbFile) {
        return new ZeuSqliteQuery(dbFile, null);
    }
    // /!\ WARNING /!\ sql *MUST* BE A PARAMETERIZED QUERY! (use '?' for variables!)
    public static ZeuSqliteQuery prepare(ZeuSqliteConnection conn, String sql) {
        // A closed wrapper has no JDBC connection to use, so the query is built from the database
        // file path instead.
        if (conn.isClosed()) {
            return prepare(new File(conn.getPath()), sql);
        }
        return new ZeuSqliteQuery(conn, sql);
    }
    public static ZeuSqliteQuery prepare(ZeuSqliteConnection conn) {
        if (conn.isClosed()) {
            return prepare(new File(conn.getPath()), null);
        }
        return prepare(conn, null);
    }


    /**
     * Resets the SQLite JDBC native library loading state so that it is loaded again on next use.
     */
    public static boolean reset() {
        // Uses reflection to clear the private static flags "extracted" and "isLoaded", so the
        // driver's loader extracts and loads its native library again. Any Throwable, including a
        // missing field, returns false.
        try {
            Field extractedField = SQLiteJDBCLoader.class.getDeclaredField("extracted");
            extractedField.setAccessible(true);
            extractedField.setBoolean(null, false);

            Field isLoadedField = NativeDB.class.getDeclaredField("isLoaded");
            isLoadedField.setAccessible(true);
            isLoadedField.setBoolean(null, false);

            return true;
        } catch (Throwable e) {
            logger.error("Error resetting local class storage SQLite.", e);
            return false;
        }
    }

}
