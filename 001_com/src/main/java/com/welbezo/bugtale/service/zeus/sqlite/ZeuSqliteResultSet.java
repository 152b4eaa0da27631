/*
 * Wraps a JDBC result set, passing column reads by index straight through and tracking open
 * instances for diagnostics. Each wrapper registers in a static bounded map when built and leaves
 * it on close. singleLineStats counts the registered wrappers and lists the age of each one open
 * for at least two seconds.
 */
package com.welbezo.bugtale.service.zeus.sqlite;

import com.google.common.collect.Lists;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeuSqliteResultSet {

    private static final Logger logger = LoggerFactory.getLogger(ZeuSqliteResultSet.class);

    private static final int LONG_LIVE_RESULT_SET_MILLIS = 2 * 1000;
    private static final int MAX_OPEN_RESULT_SET = 1000;
    /**
     * Only the keys matter; the Boolean value is a placeholder. Entries past 1000 are evicted,
     * which caps the reported count at that number.
     */
    private static final ConcurrentMap<ZeuSqliteResultSet, Boolean> liveResultSets = new ConcurrentLinkedHashMap.Builder<ZeuSqliteResultSet, Boolean>()
            .maximumWeightedCapacity(MAX_OPEN_RESULT_SET).build();

    private final long creationTime = System.currentTimeMillis();

    /**
     * Null after close; the read methods then throw NullPointerException rather than SQLException.
     */
    private ResultSet rs;

    public ZeuSqliteResultSet(ResultSet rs) {

        this.rs = rs;

        liveResultSets.put(this, true);
    }

    /**
     * Repeated calls return early once rs is null; an error from the underlying close is only
     * logged, and the wrapper is still unregistered.
     */
    public void close() {

        if (rs == null) {
            return;
        }

        try {
            rs.close();
        } catch (Exception e) {
            logger.error("Error closing local class storage result set.", e);
        }

        rs = null;

        liveResultSets.remove(this);
    }

    public boolean next() throws SQLException {

        return rs.next();
    }

    public String getString(int columnIndex) throws SQLException {

        return rs.getString(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {

        return rs.getBoolean(columnIndex);
    }

    public byte getByte(int columnIndex) throws SQLException {

        return rs.getByte(columnIndex);
    }

    public short getShort(int columnIndex) throws SQLException {

        return rs.getShort(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {

        return rs.getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {

        return rs.getLong(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {

        return rs.getDouble(columnIndex);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {

        return rs.getBytes(columnIndex);
    }

    /**
     * Produces e.g. "(O: 2) (HRS: RS: 3100 ms)" when two result sets are open and one is 3.1 s
     * old. Unlike the statement stats, the entries carry no SQL text.
     */
    public static String singleLineStats() {

        StringBuilder sb = new StringBuilder();

        List<String> hungResultSets = Lists.newArrayList();
        for (Map.Entry<ZeuSqliteResultSet, Boolean> resultSetEntry : liveResultSets.entrySet()) {
            ZeuSqliteResultSet rs = resultSetEntry.getKey();
            long creationTime = rs.creationTime;
            long liveMillis = System.currentTimeMillis() - creationTime;
            if (liveMillis < LONG_LIVE_RESULT_SET_MILLIS)
                continue;
            hungResultSets.add("RS: " + liveMillis + " ms");
        }

        sb.append("(O: ");
        sb.append(liveResultSets.size());
        sb.append(")");

        if (!hungResultSets.isEmpty()) {

            sb.append(" (HRS: ");
            boolean first = true;
            for (String hungResultSet : hungResultSets) {
                if (!first)
                    sb.append(", ");
                sb.append(hungResultSet);
                first = false;
            }
            sb.append(")");
        }

        return sb.toString();
    }
}
