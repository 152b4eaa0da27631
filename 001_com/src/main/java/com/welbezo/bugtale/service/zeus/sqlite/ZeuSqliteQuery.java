/*
 * Builds and runs one or more SQLite prepared statements as a single chained query. Each parameter
 * call binds the same value at the same index on every statement. One execute or fetch call then
 * runs the statements in order and folds their result sets through a ResultSetFetcher. The
 * statement list, the shared parameter index and the validity flag are the state each step reads.
 * Statements must be added before parameters are bound, and the object is used once, because every
 * execute or fetch path closes its statements and, when it owns the connection, the connection
 * too.
 */
package com.welbezo.bugtale.service.zeus.sqlite;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeuSqliteQuery {

    private static final Logger logger = LoggerFactory.getLogger(ZeuSqliteQuery.class);

    /**
     * Chunk sizes for IN lists are clamped to this range: a requested maximum of 50 becomes 100,
     * 2000 becomes 900, and 500 stays 500.
     */
    private static final int MIN_ELEMENTS_IN_IN = 100, MAX_ELEMENTS_IN_IN = 900;

    private final ZeuSqliteConnection conn;
    private final boolean shouldCloseConnection;
    private final List<ZeuSqlitePreparedStatement> statements;
    /**
     * One-based index shared by all statements, so the order of with* calls must match the order
     * of placeholders in the SQL.
     */
    private int paramIndex;
    /**
     * False when no connection was given or after any preparation or binding failure; later calls
     * then do nothing.
     */
    private boolean isValid;

    private ZeuSqliteQuery(ZeuSqliteConnection conn, String sql, boolean shouldCloseConnection) {

        this.conn = conn;
        this.shouldCloseConnection = shouldCloseConnection;

        statements = Lists.newArrayList();
        paramIndex = 1;
        // A null connection leaves the query invalid, so every later step short-circuits and
        // fetches return their error value.
        isValid = conn != null;

        if (isValid && sql != null) {
            addStatement(sql);
        }
    }

    public ZeuSqliteQuery(ZeuSqliteConnection conn, String sql) {

        this(conn, sql, false);
    }

    public ZeuSqliteQuery(File dbFile, String sql) {

        // The connection opened here belongs to this query and is closed after execution or on
        // invalidate.
        this(ZeuSqlite.getNewConnection(dbFile, false), sql, true);
    }

    /**
     * Needs at least one prepared statement as well as validity, so a query with no SQL and an
     * empty substitution is never run.
     */
    private boolean isReady() {

        if (statements.isEmpty()) {
            logger.warn("No local class storage statements found.");
            return false;
        } else {
            return isValid;
        }
    }

    private void closeStatements() {

        for (ZeuSqlitePreparedStatement statement : statements) {
            ZeuSqlite.close(statement);
        }
    }

    /**
     * Only an owned connection is closed here; prepared statements are left for the execute paths
     * to close.
     */
    public void invalidate() {

        isValid = false;

        if (shouldCloseConnection) {
            ZeuSqlite.close(conn);
        }
    }

    /**
     * A preparation failure invalidates the whole query, so later substitutions, bindings and
     * executions become no-ops.
     */
    private boolean addStatement(String sql) {

        if (!isValid) {
            return false;
        }

        try {
            statements.add(conn.prepareStatement(sql));
        } catch (Exception e) {
            logger.error("Error creating local class storage prepared statement.", e);
            invalidate();
            return false;
        }

        return true;
    }

    /**
     * Copies the values into a primitive long set, which also drops duplicates, before chunking.
     */
    public ZeuSqliteQuery substituteLongs(String sql, String token, Set<Long> longs, int maxValuesInStatement) {

        return substituteLongs(sql, token, new TLongHashSet(longs), maxValuesInStatement);
    }

    /**
     * Splits the values into chunks and prepares one statement per chunk, with the token replaced
     * by a comma-separated list. For example, 250 values with a maximum of 100 give statements
     * with 100, 100 and 50 values. An empty set adds no statement, and the values follow the set's
     * iteration order, not sorted order.
     */
    public ZeuSqliteQuery substituteLongs(String sql, String token, TLongSet longs, int maxValuesInStatement) {

        if (!isValid) {
            return this;
        }

        int allowedValuesInStatement = Math.max(Math.min(maxValuesInStatement, MAX_ELEMENTS_IN_IN), MIN_ELEMENTS_IN_IN);

        StringBuilder values = new StringBuilder();
        int valuesCount = 0;
        long value;

        TLongIterator it = longs.iterator();
        while (it.hasNext()) {

            value = it.next();

            if (valuesCount > 0) {
                values.append(',');
            }

            values.append(value);
            valuesCount++;

            if (valuesCount == allowedValuesInStatement) {

                // String.replace substitutes every occurrence of the token, so the same list can
                // fill several places in the SQL.
                String actualSql = sql.replace(token, values.toString());

                if (!addStatement(actualSql)) {
                    return this;
                }

                // Clears the buffer and count so the next chunk starts empty.
                values.setLength(0);
                valuesCount = 0;
            }
        }

        // Prepares the remaining partial chunk, for example the last 50 of 250 values.
        if (valuesCount > 0) {

            String actualSql = sql.replace(token, values.toString());
            if (!addStatement(actualSql)) {
                return this;
            }

            values.setLength(0);
            valuesCount = 0;
        }

        return this;
    }

    /**
     * Binds the value on each statement in turn; on the first failure the query is invalidated and
     * the loop stops.
     */
    public ZeuSqliteQuery withLong(long value) {

        if (!isReady()) {
            return this;
        }

        for (ZeuSqlitePreparedStatement statement : statements) {
            try {
                statement.setLong(paramIndex, value);
            } catch (Exception e) {
                invalidate();
                logger.error("Error setting long param {} for index {} in local class storage statement.", value, paramIndex, e);
                break;
            }
        }

        // The index advances even after a failure; by then the query is invalid, so nothing else
        // binds.
        paramIndex++;
        return this;
    }

    public ZeuSqliteQuery withString(String value) {

        if (!isReady()) {
            return this;
        }

        for (ZeuSqlitePreparedStatement statement : statements) {
            try {
                statement.setString(paramIndex, value);
            } catch (Exception e) {
                invalidate();
                logger.error("Error setting string param {} for index {} in local class storage statement.", value, paramIndex, e);
                break;
            }
        }

        paramIndex++;
        return this;
    }

    public ZeuSqliteQuery withInteger(Integer value) {

        if (!isReady()) {
            return this;
        }

        for (ZeuSqlitePreparedStatement statement : statements) {
            try {
                // A null Integer fails unboxing inside the try, which invalidates the query like
                // any other binding error.
                statement.setInt(paramIndex, value);
            } catch (Exception e) {
                invalidate();
                logger.error("Error setting integer param {} for index {} in local class storage statement.", value, paramIndex, e);
                break;
            }
        }

        paramIndex++;
        return this;
    }

    public ZeuSqliteQuery withBytes(byte[] value) {

        if (!isReady()) {
            return this;
        }

        for (ZeuSqlitePreparedStatement statement : statements) {
            try {
                statement.setBytes(paramIndex, value);
            } catch (Exception e) {
                invalidate();
                logger.error("Error setting bytes param of size {} for index {} in local class storage statement.", value.length, paramIndex, e);
                break;
            }
        }

        paramIndex++;
        return this;
    }

    /**
     * The fetcher ignores the previous result, so with several statements the first row of the
     * last statement wins.
     */
    public Long fetchLongOrElse(final Long errorValue, final Long notFoundValue) {

        return executeQuery(new ResultSetFetcher<Long>() {

            @Override
            public Long run(ZeuSqliteResultSet result, Long fetchedResult) throws Exception {

                // A null result set means the query was not ready to run.
                if (result == null) {
                    return errorValue;
                }

                if (result.next()) {
                    return result.getLong(1);
                }

                return notFoundValue;
            }

        }, errorValue);
    }

    /**
     * Adds the first column of every row from every statement to one set, so chunked IN queries
     * return their union.
     */
    public TLongSet fetchLongSetOrElse(final TLongSet errorValue) {

        return executeQuery(new ResultSetFetcher<TLongSet>() {

            @Override
            public TLongSet run(ZeuSqliteResultSet result, TLongSet fetchedResult) throws Exception {

                if (result == null) {
                    return errorValue;
                }

                // The first statement gets a null previous result and starts a new set; later
                // statements add to it.
                TLongSet longs = fetchedResult;
                if (longs == null) {
                    longs = new TLongHashSet();
                }

                while (result.next()) {
                    longs.add(result.getLong(1));
                }

                return longs;
            }

        }, errorValue);
    }

    public Set<String> fetchStringSetOrElse(final Set<String> errorValue) {

        return executeQuery(new ResultSetFetcher<Set<String>>() {

            @Override
            public Set<String> run(ZeuSqliteResultSet result, Set<String> fetchedResult) throws Exception {

                if (result == null) {
                    return errorValue;
                }

                Set<String> strings = fetchedResult;
                if (strings == null) {
                    strings = Sets.newHashSet();
                }

                while (result.next()) {
                    strings.add(result.getString(1));
                }

                return strings;
            }

        }, errorValue);
    }

    /**
     * Maps the first column to the second; a key seen again in a later row or statement overwrites
     * the earlier value.
     */
    public Map<Long, Long> fetchLongsMapOrElse(final Map<Long, Long> errorValue) {

        return executeQuery(new ResultSetFetcher<Map<Long, Long>>() {

            @Override
            public Map<Long, Long> run(ZeuSqliteResultSet result, Map<Long, Long> fetchedResult) throws Exception {

                if (result == null) {
                    return errorValue;
                }

                Map<Long, Long> longs = fetchedResult;
                if (longs == null) {
                    longs = Maps.newHashMap();
                }

                while (result.next()) {
                    longs.put(result.getLong(1), result.getLong(2));
                }

                return longs;
            }

        }, errorValue);
    }

    public String fetchStringOrElse(final String errorValue, final String notFoundValue) {

        return executeQuery(new ResultSetFetcher<String>() {

            @Override
            public String run(ZeuSqliteResultSet result, String fetchedResult) throws Exception {

                if (result == null) {
                    return errorValue;
                }

                if (result.next()) {
                    return result.getString(1);
                }

                return notFoundValue;
            }

        }, errorValue);
    }

    public byte[] fetchBytesOrElse(final byte[] errorValue, final byte[] notFoundValue) {

        return executeQuery(new ResultSetFetcher<byte[]>() {

            @Override
            public byte[] run(ZeuSqliteResultSet result, byte[] fetchedResult) throws Exception {

                if (result == null) {
                    return errorValue;
                }

                if (result.next()) {
                    return result.getBytes(1);
                }

                return notFoundValue;
            }

        }, errorValue);
    }

    /**
     * Runs the statements as queries and discards any rows.
     */
    public void executeQuery() {

        executeQuery(new ResultSetFetcher<Object>() {

            @Override
            public Object run(ZeuSqliteResultSet result, Object fetchedResult) throws Exception {

                return null;
            }

        }, null);
    }

    /**
     * Sums the update counts of all statements. The flag chooses between wrapping a failure in
     * IllegalStateException and logging it and returning null. A query that is not ready returns
     * null.
     */
    private Integer execute(boolean throwExceptions) {

        if (!isReady()) {
            closeStatements();
            if (shouldCloseConnection) {
                invalidate();
            }
            return null;
        }

        try {

            int result = 0;

            for (ZeuSqlitePreparedStatement statement : statements) {
                try {
                    // For example, two chunks that change 100 and 50 rows give 150.
                    result += statement.executeUpdate();
                } catch (Exception e) {
                    if (throwExceptions) {
                        throw new IllegalStateException(e);
                    } else {
                        logger.error("Error running local class storage query.", e);
                        return null;
                    }
                } finally {
                    // Closes each statement right after use; the outer finally closes them all
                    // again, including any not reached after an early return.
                    ZeuSqlite.close(statement);
                }
            }

            return result;
        } finally {
            closeStatements();
            if (shouldCloseConnection) {
                invalidate();
            }
        }
    }

    /**
     * Wraps any failure as a logged null result, so callers cannot tell an error from a query that
     * was not ready.
     */
    public Integer execute() {

        try {
            return execute(false);
        } catch (Exception e) {
            logger.error("Error running local class storage query.", e);
            return null;
        }
    }

    /**
     * Failures reach the caller as IllegalStateException; the statements and an owned connection
     * are still closed.
     */
    public Integer unsafeExecute() {

        return execute(true);
    }

    /**
     * When the query is not ready, the fetcher is called with a null result set so it can return
     * its own error value, and an exception there gives the error value given here. Otherwise each
     * statement's result set is passed to the fetcher along with the result built so far.
     */
    public <T> T executeQuery(ResultSetFetcher<T> executor, T errorValue) {

        if (!isReady()) {
            try {
                return executor.run(null, null);
            } catch (Exception e) {
                return errorValue;
            } finally {
                closeStatements();
                if (shouldCloseConnection) {
                    invalidate();
                }
            }
        }

        try {

            T result = null;

            for (ZeuSqlitePreparedStatement statement : statements) {

                ZeuSqliteResultSet rs = null;

                try {
                    rs = statement.executeQuery();
                    result = executor.run(rs, result);
                } catch (Exception e) {
                    logger.error("Error running local class storage query.", e);
                    // One failing statement discards the results already gathered from earlier
                    // statements.
                    return errorValue;
                } finally {
                    ZeuSqlite.close(rs);
                    ZeuSqlite.close(statement);
                }
            }

            return result;
        } finally {
            closeStatements();
            if (shouldCloseConnection) {
                invalidate();
            }
        }
    }

    /**
     * Builds a result from one result set, given the value returned for the previous statement, or
     * null for the first.
     */
    public interface ResultSetFetcher<T> {

        T run(ZeuSqliteResultSet resultSet, T previousResult) throws Exception;
    }
}
