/*
 * Wraps a JDBC connection together with its file path, opening time and a long-living flag. Open
 * wrappers are recorded in a shared bounded map so the process can report how many are open and
 * which have stayed open too long. Closing a wrapper nulls its inner connection and removes it
 * from the map; revive installs a fresh JDBC connection and registers it again. Other classes rely
 * on isClosed, a null test on the inner connection, to decide whether a wrapper can be reused.
 */
package com.welbezo.bugtale.service.zeus.sqlite;

import com.google.common.collect.Lists;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.util.date.DateUtil;
import com.welbezo.common.util.filesystem.FileUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeuSqliteConnection {
    private final static Logger logger = LoggerFactory.getLogger(ZeuSqliteConnection.class);

    /**
     * Connections that are not long-living and have been open for at least 2000 ms are listed as
     * hanging by singleLineStats.
     */
    private static final int LONG_LIVE_CONNECTION_MILLIS = 2_000;
    private static final int MAX_OPEN_CONNECTIONS = 1_000;
    /**
     * Keyed by the wrapper object itself, with its path as the value. Past MAX_OPEN_CONNECTIONS
     * entries the map evicts some, and the counts then no longer include them.
     */
    private static ConcurrentMap<ZeuSqliteConnection, String> liveConnections =
            new ConcurrentLinkedHashMap.Builder<ZeuSqliteConnection, String>()
            .maximumWeightedCapacity(MAX_OPEN_CONNECTIONS).build();

    private Connection conn; // is null when connection is closed
    /**
     * Set once at construction and not reset by revive, so the ages in stats and close logs count
     * from the first open.
     */
    private final long creationTime;
    private final String path;

    private final boolean longLiving;

    public ZeuSqliteConnection(Connection conn, String path, boolean longLiving) {
        this.conn = conn;
        this.creationTime = DateUtil.nowMillis();
        this.path = path;
        this.longLiving = longLiving;

        liveConnections.put(this, path);

        if (verboseLogging()) {
            logger.info("New connection opened {}{}, total connections {}", getShortPath(),
                    longLiving ? " (long living)" : "",
                    liveConnections.size());
        }
    }
    /**
     * Registers the wrapper again with the new connection, undoing the removal done by close.
     */
    public void revive(Connection conn) {
        this.conn = conn;

        liveConnections.put(this, path);

        if (verboseLogging()) {
            logger.info("Connection revived {}{}, total connections {}", getShortPath(),
                    longLiving ? " (long living)" : "",
                    liveConnections.size());
        }
    }

    /**
     * Calling it again is harmless because of the isClosed check. If the driver's close throws,
     * the error is logged, but the wrapper is still marked closed and unregistered.
     */
    public void close() {
        if(isClosed()) {
            return;
        }

        try {
            this.conn.close();
        } catch (Exception e) {
            logger.error("Error closing local class storage connection.", e);
        }

        this.conn = null;
        liveConnections.remove(this);

        if (verboseLogging()) {
            long liveMillis = DateUtil.nowMillis() - this.creationTime;
            logger.info("Connection closed after {}ms {}{}, total connections {}", liveMillis,
                    getShortPath(),
                    longLiving ? " (long living)" : "",
                    liveConnections.size());
        }
    }

    public boolean isClosed() {
        return this.conn == null;
    }
    public String getPath() {
        return path;
    }

    /**
     * Returns null on a closed wrapper; SQLException from the driver propagates to the caller.
     */
    public ZeuSqlitePreparedStatement prepareStatement(String sql) throws SQLException {
        if (isClosed()) {
            return null;
        }
        return new ZeuSqlitePreparedStatement(conn.prepareStatement(sql), sql);
    }

    private String getShortPath() {
        return FileUtil.relativize(ServiceWorkFolders.ZEUS, this.path);
    }
    /**
     * Example: one long-living entry, one opened 500 ms ago and one at path x opened 3200 ms ago
     * give "(open: 2) (background: 1) (hang connections: x: 3200ms)". "open" counts every entry
     * that is not long-living, young ones included.
     */
    public static String singleLineStats() {
        StringBuilder sb = new StringBuilder();
        List<String> hangConnections = Lists.newArrayList();
        int longLivingConnectionsCount = 0;

        for (Map.Entry<ZeuSqliteConnection, String> connEntry : liveConnections.entrySet()) {
            if (connEntry.getKey().longLiving) {
                longLivingConnectionsCount++;
                continue;
            }

            long liveMillis = DateUtil.nowMillis() - connEntry.getKey().creationTime;
            // Younger connections still count as open but are not listed as hanging.
            if (liveMillis < LONG_LIVE_CONNECTION_MILLIS) {
                continue;
            }

            String path = FileUtil.relativize(ServiceWorkFolders.ZEUS, connEntry.getValue());
            hangConnections.add(path + ": " + liveMillis);
        }

        sb.append("(open: ").append(liveConnections.size() - longLivingConnectionsCount).append(")");
        sb.append(" (background: ").append(longLivingConnectionsCount).append(")");
        if (!hangConnections.isEmpty()) {
            sb.append(" (hang connections: ");
            boolean first = true;
            for (String hangConnection : hangConnections) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(hangConnection);
                sb.append("ms");
                first = false;
            }
            sb.append(")");
        }

        return sb.toString();
    }
    /**
     * Verbose memory usage alone turns this logging on; otherwise it needs both Zeus logging and
     * verbose Zeus connections.
     */
    private static boolean verboseLogging() {
        return ServiceConfigHelper.isVerboseMemoryUsage() ||
                (ZeusManager.shouldLog() && ServiceConfigHelper.isVerboseZeusConnections());
    }
}
