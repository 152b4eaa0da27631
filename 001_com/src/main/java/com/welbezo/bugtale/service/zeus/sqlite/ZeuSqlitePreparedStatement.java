/*
 * Wraps a JDBC prepared statement so that use after close is tolerated and open statements can be
 * reported. Each instance registers itself with its SQL text in a static bounded map when built
 * and removes itself on close. singleLineStats reads that map to count open statements and to list
 * those open for at least two seconds. Setters, addBatch and executeUpdate quietly do nothing once
 * closed, while executeQuery and executeBatch throw.
 */
package com.welbezo.bugtale.service.zeus.sqlite;

import com.google.common.collect.Lists;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeuSqlitePreparedStatement {

    private static final Logger logger = LoggerFactory.getLogger(ZeuSqlitePreparedStatement.class);

    private static final int LONG_LIVE_STATEMENT_MILLIS = 2 * 1000;
    private static final int MAX_OPEN_STATEMENTS = 1000;
    /**
     * Keyed by instance identity, since equals and hashCode are not overridden. The bounded map
     * evicts entries past 1000, so the reported count never exceeds that and an evicted statement
     * drops out of the stats while still open.
     */
    private static final ConcurrentMap<ZeuSqlitePreparedStatement, String> liveStatements = new ConcurrentLinkedHashMap.Builder<ZeuSqlitePreparedStatement, String>()
            .maximumWeightedCapacity(MAX_OPEN_STATEMENTS).build();

    private final long creationTime = System.currentTimeMillis();

    private final String sql;
    /**
     * Volatile so that a close on one thread is seen by isClosed on another; null doubles as the
     * closed marker.
     */
    private volatile PreparedStatement statement;

    public ZeuSqlitePreparedStatement(PreparedStatement statement, String sql) {

        this.sql = sql;
        this.statement = statement;

        // Registers before any use; close is the only place that unregisters, so a wrapper that is
        // never closed stays listed until it is evicted.
        liveStatements.put(this, sql);
    }

    public void close() {

        if (isClosed()) {
            return;
        }

        // A failure closing the underlying statement is only logged; the wrapper still counts as
        // closed and is unregistered.
        try {
            statement.close();
        } catch (Exception e) {
            logger.error("Error closing local class storage prepared statement.", e);
        }

        statement = null;

        liveStatements.remove(this);
    }

    public void addBatch() throws SQLException {

        if (isClosed()) {
            return;
        }

        statement.addBatch();
    }

    public void setLong(int parameterIndex, long x) throws SQLException {

        if (isClosed()) {
            return;
        }

        statement.setLong(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {

        if (isClosed()) {
            return;
        }

        statement.setInt(parameterIndex, x);
    }

    public void setString(int parameterIndex, String x) throws SQLException {

        if (isClosed()) {
            return;
        }

        statement.setString(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {

        if (isClosed()) {
            return;
        }

        statement.setBytes(parameterIndex, x);
    }

    /**
     * Returns 0 when closed, the same as an update that matched no rows.
     */
    public int executeUpdate() throws SQLException {

        if (isClosed()) {
            return 0;
        }

        return statement.executeUpdate();
    }

    public ZeuSqliteResultSet executeQuery() throws SQLException {

        if (isClosed()) {
            throw new SQLException("Statement is already closed");
        }

        return new ZeuSqliteResultSet(statement.executeQuery());
    }

    public int[] executeBatch() throws SQLException {

        if (isClosed()) {
            throw new SQLException("Statement is already closed");
        }

        return statement.executeBatch();
    }

    public boolean isClosed() {

        return statement == null;
    }

    /**
     * Builds e.g. "(O: 3) (HS: SELECT ...: 2500 ms)" when three statements are open and one was
     * created 2.5 s ago; the HS part is left out when none has reached 2000 ms.
     */
    public static String singleLineStats() {

        StringBuilder sb = new StringBuilder();

        List<String> hungStatements = Lists.newArrayList();
        for (Map.Entry<ZeuSqlitePreparedStatement, String> statementEntry : liveStatements.entrySet()) {
            ZeuSqlitePreparedStatement stmt = statementEntry.getKey();
            long creationTime = stmt.creationTime;
            long liveMillis = System.currentTimeMillis() - creationTime;
            if (liveMillis < LONG_LIVE_STATEMENT_MILLIS)
                continue;
            hungStatements.add(stmt.sql + ": " + liveMillis + " ms");
        }

        sb.append("(O: ");
        sb.append(liveStatements.size());
        sb.append(")");

        if (!hungStatements.isEmpty()) {

            sb.append(" (HS: ");
            boolean first = true;
            for (String hungStatement : hungStatements) {
                if (!first)
                    sb.append(", ");
                sb.append(hungStatement);
                first = false;
            }
            sb.append(")");
        }

        return sb.toString();
    }
}
