/*
 * Wraps a storage HTTP API rooted at the endpoint plus "/storage/v1", with binary object
 * operations, JSON POST operations and diagnostics. Each public method builds a target URL and
 * passes an anonymous callback to the private connect method. connect first calls connecting to
 * set the method and headers and get an optional request body, then sends that body and reads the
 * reply, and finally calls connected with the status, response stream and content length to build
 * the result. Bulk deletes try one JSON multidelete request first and fall back to one binary
 * DELETE per record when it fails.
 */
package com.welbezo.common.storage;

import com.google.common.collect.Lists;
import com.welbezo.common.consts.GlobalConstants;
import com.welbezo.common.util.IOUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakipiStorageConnector {

    /**
     * The endpoint is used exactly as given, so a trailing slash yields a double slash before
     * "storage"; for example "<endpoint>" becomes "<endpoint>/storage/v1".
     */
    public TakipiStorageConnector(String endpoint) {
        this.apiTarget = new StringBuilder()
                .append(endpoint)
                .append(API_PATH)
                .toString();
    }

    @Override
    public String toString() {
        return apiTarget;
    }

    /**
     * The array is wrapped in a stream and uploaded through the stream overload.
     */
    public int put(String serviceId, String type, String key, byte[] val) throws IOException {
        return put(serviceId, type, key, new ByteArrayInputStream(val));
    }

    /**
     * The caller's stream is copied into the request body by connect, which closes only the
     * connection's output stream and never the supplied one; the result is the raw HTTP status.
     */
    public int put(String serviceId, String type, String key, InputStream in) throws IOException {
        // Local variable declaration:
        final int result;

        // Do the work...
        result = connect(buildBinaryTarget(serviceId, type, key), new ConnectCallback<Integer>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("PUT");
                // setDoOutput must be set before connect asks for the output stream, otherwise
                // HttpURLConnection refuses to provide one.
                connection.setDoOutput(true);
                return in;
            }

            @Override
            public Integer connected(int responseCode, InputStream in, long contentLength) throws IOException {
                return responseCode;
            }
        });

        // Return result;
        return result;
    }

    /**
     * Returns the same binary-object URL the put, get, delete, exists and size calls would hit,
     * built from the three parts with no extra query parameters.
     */
    public String signUrl(String serviceId, String type, String key) {
        return buildBinaryTarget(serviceId, type, key);
    }

    public TakipiStorageConnectorResult<byte[]> get(String serviceId, String type, String key) throws IOException {
        return connect(buildBinaryTarget(serviceId, type, key), new ConnectCallback<TakipiStorageConnectorResult<byte[]>>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                return null;
            }

            @Override
            public TakipiStorageConnectorResult<byte[]> connected(int responseCode, InputStream in, long contentLength) throws IOException {
                // The body is read only on status 200; any other status yields a result with a
                // null payload, and in may itself be null then because connect swallows the
                // getInputStream failure.
                final byte[] result = (responseCode == 200) ? IOUtils.toByteArray(in) : null;
                return new TakipiStorageConnectorResult<>(responseCode, result);
            }
        });
    }

    public int delete(String serviceId, String type, String key) throws IOException {
        return connect(buildBinaryTarget(serviceId, type, key), new ConnectCallback<Integer>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("DELETE");
                return null;
            }

            @Override
            public Integer connected(int responseCode, InputStream in, long contentLength) throws IOException {
                return responseCode;
            }
        });
    }

    /**
     * Returns 200 without any request for an empty list; otherwise a non-200 from the bulk
     * attempt, including the 500 that multiDelete reports for leftovers, reissues a DELETE for
     * every record, even ones the bulk call already removed.
     */
    public int delete(StorageRecordList records) throws IOException {
        if (records.isEmpty()) {
            // Nothing to do, no records were sent.
            return 200;
        }

        // First try doing delete in bulk:
        final int result = multiDelete(records);
        if (result == 200) {
            // Successful multidelete
            return result;
        }

        // Otherwise, try to perform "naive", item-by-item delete:
        return naiveMultiDelete(records);
    }

    /**
     * Uses HEAD so only the status code matters, for example 200 when the object exists.
     */
    public int exists(String serviceId, String type, String key) throws IOException {
        return connect(buildBinaryTarget(serviceId, type, key), new ConnectCallback<Integer>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("HEAD");
                return null;
            }

            @Override
            public Integer connected(int responseCode, InputStream in, long contentLength) throws IOException {
                return responseCode;
            }
        });
    }

    public long size(String serviceId, String type, String key) throws IOException {
        return connect(buildBinaryTarget(serviceId, type, key), new ConnectCallback<Long>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("HEAD");
                return null;
            }

            @Override
            public Long connected(int responseCode, InputStream in, long contentLength) throws IOException {
                // contentLength comes from getContentLength, which is itself -1 when the server
                // sends no length, so -1 can be returned even on status 200.
                if (responseCode != 200) {
                    return UNKNOWN_SIZE;
                }
                return contentLength;
            }
        });
    }

    public TakipiStorageConnectorResult<String> simpleGet(SimpleStorageRecord storageRecord) throws IOException {
        // Posts the record's JSON to the "simplefetch" JSON target and takes the "data" field as a
        // string; a missing field gives a null payload with the real status.
        return connect(buildJsonTarget("simplefetch"), new JsonCallback<TakipiStorageConnectorResult<String>>(storageRecord.toJsonObject()) {

            @Override
            public TakipiStorageConnectorResult<String> connected(int responseCode, JSONObject result) throws IOException {
                if (result == null) {
                    return new TakipiStorageConnectorResult<>(responseCode, null);
                }
                return new TakipiStorageConnectorResult<>(responseCode, (String) result.get("data"));
            }
        });
    }

    public TakipiStorageConnectorResult<SimpleSearchResult> simpleSearch(SimpleSearchRecord searchRecord) throws IOException {
        return connect(buildJsonTarget("simplesearch"), new JsonCallback<TakipiStorageConnectorResult<SimpleSearchResult>>(searchRecord.toJsonObject()) {

            @Override
            public TakipiStorageConnectorResult<SimpleSearchResult> connected(int responseCode, JSONObject result) throws IOException {
                if (result == null) {
                    return new TakipiStorageConnectorResult<>(responseCode, null);
                }
                // Both "data" and "path" are read as strings from the reply object and handed to
                // SimpleSearchResult.create.
                return new TakipiStorageConnectorResult<>(responseCode, SimpleSearchResult.create((String) result.get("data"), (String) result.get("path")));
            }
        });
    }

    public TakipiStorageConnectorResult<JSONObject> getMachineStatus() throws IOException {
        // The null JSON means the POST is sent with no body and a text/plain content type.
        return connect(buildDiagnosticsTarget("status"), new JsonCallback<TakipiStorageConnectorResult<JSONObject>>(null) {

            @Override
            public TakipiStorageConnectorResult<JSONObject> connected(int responseCode, JSONObject result) throws IOException {
                return new TakipiStorageConnectorResult<>(responseCode, result);
            }
        });
    }

    public int ping() throws IOException {
        return connect(buildDiagnosticsTarget("ping"), new ConnectCallback<Integer>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("GET");
                return null;
            }

            @Override
            public Integer connected(int responseCode, InputStream in, long contentLength) throws IOException {
                return responseCode;
            }
        });
    }

    public TakipiStorageConnectorResult<String> getStorageVersion() throws IOException {
        return connect(buildDiagnosticsTarget("version"), new ConnectCallback<TakipiStorageConnectorResult<String>>() {

            @Override
            public InputStream connecting(HttpURLConnection connection) throws IOException {
                connection.setRequestMethod("GET");
                return null;
            }

            @Override
            public TakipiStorageConnectorResult<String> connected(int responseCode, InputStream in, long contentLength) throws IOException {
                final String errorVersion = "N/A";
                // On any non-200 status the body is not read and the literal "N/A" is returned as
                // the version, paired with the real status code.
                final String safeIn = (responseCode == 200) ? IOUtils.toString(in, GlobalConstants.DEFAULT_CHARSET) : errorVersion;
                return new TakipiStorageConnectorResult<>(responseCode, safeIn);
            }
        });
    }

    /////////////////////////////////////////////////////////
    // Internal APIs
    /////////////////////////////////////////////////////////

    protected static final Logger logger = LoggerFactory.getLogger(TakipiStorageConnector.class);

    /**
     * Connect timeout in milliseconds, 30 seconds; no read timeout is set, so a server that
     * accepts but never replies can block the caller.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final String API_PATH = "/storage/v1";
    private static final String BINARY_PATH = "/binary";
    private static final String JSON_PATH = "/json";
    private static final String DIAGNOSTICS_PATH = "/diag";

    private static final long UNKNOWN_SIZE = -1;

    private final String apiTarget;

    /**
     * Parts are appended without URL encoding, so a slash inside key adds path segments; serviceId
     * "s", type "t", key "k" gives apiTarget + "/binary/s/t/k".
     */
    private String buildBinaryTarget(String serviceId, String type, String key) {
        return new StringBuilder()
                .append(apiTarget)
                .append(BINARY_PATH)
                .append("/")
                .append(serviceId)
                .append("/")
                .append(type)
                .append("/")
                .append(key)
                .toString();
    }

    /**
     * The argument is the operation name used as the last path segment, for example "multidelete"
     * gives apiTarget + "/json/multidelete".
     */
    private String buildJsonTarget(String account) {
        return new StringBuilder()
                .append(apiTarget)
                .append(JSON_PATH)
                .append("/")
                .append(account)
                .toString();
    }

    private String buildDiagnosticsTarget(String type) {
        return new StringBuilder()
                .append(apiTarget)
                .append(DIAGNOSTICS_PATH)
                .append("/")
                .append(type)
                .toString();
    }

    /**
     * Two-phase contract used by connect: connecting runs before anything is sent and may return a
     * request body or null, and connected runs after the status is known and turns the reply into
     * the result.
     */
    protected abstract class ConnectCallback<T> {

        public abstract InputStream connecting(HttpURLConnection connection) throws IOException;

        public abstract T connected(int responseCode, InputStream in, long contentLength) throws IOException;
    }

    /**
     * Adapts the stream callback to JSON: the request object is serialized once in the constructor
     * and each subclass only implements the JSONObject overload of connected.
     */
    private abstract class JsonCallback<T> extends TakipiStorageConnector.ConnectCallback<T> {

        public JsonCallback(JSONObject jsonObject) {
            final InputStream jsonInput;
            if (jsonObject == null) {
                jsonInput = null;
            } else {
                try {
                    // Serializes to UTF-8 bytes up front so the body is ready when connecting is
                    // called; on failure the error is logged and the request goes out with no
                    // body.
                    jsonInput = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
                } catch (Exception e) {
                    logger.error("Unable to serialize JSON object", e);
                    this.jsonInput = null;
                    return;
                }
            }
            this.jsonInput = jsonInput;
        }

        @Override
        public InputStream connecting(HttpURLConnection connection) throws IOException {
            // Setting some output properties
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Accept", "application/json");
            // Every JSON operation is a POST, even the diagnostics status call that has no body.
            connection.setRequestMethod("POST");
            if (jsonInput != null) {
                connection.setRequestProperty("Content-Type", "application/json");
            } else {
                connection.setRequestProperty("Content-Type", "text/plain");
            }

            return jsonInput;
        }

        @Override
        public T connected(int responseCode, InputStream in, long contentLength) throws IOException {
            // Parsing is attempted only on 200; any failure, including a top-level value that is
            // not an object and so fails the cast, is logged and falls through to a null result
            // with the same status.
            if (responseCode == 200) {
                try {
                    final InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                    final BufferedReader reader = new BufferedReader(isr);
                    final JSONObject result = (JSONObject) new JSONParser().parse(reader);
                    return connected(responseCode, result);
                } catch (Exception e) {
                    logger.error("Error parsing JSON result", e);
                }
            }
            return connected(responseCode, null);
        }

        public abstract T connected(int responseCode, JSONObject result) throws IOException;

        /**
         * A stream is read once, so a JsonCallback instance should be passed to connect only once;
         * a second request would send an already consumed body.
         */
        private final InputStream jsonInput;
    }

    private <T> T connect(String urlString, ConnectCallback<T> connectCallback) throws IOException {
        // Local variable declaration:
        final URLConnection genericConnection;
        final URL url;
        final HttpURLConnection connection;
        final T result;
        InputStream request;
        InputStream in = null;
        OutputStream out = null;

        // Do the work...
        url = new URL(urlString);
        genericConnection = url.openConnection();
        // Guards against URLs whose scheme does not produce an HTTP connection, such as file URLs,
        // before casting.
        if (!(genericConnection instanceof HttpURLConnection)) {
            throw new IOException("Unable to open HTTP connection to " + urlString);
        }
        connection = (HttpURLConnection) genericConnection;
        connection.setConnectTimeout(CONNECT_TIMEOUT);

        // The callback runs before the output stream is opened, so the request method and doOutput
        // are set in time.
        request = connectCallback.connecting(connection);
        if (request != null) {
            try {
                out = connection.getOutputStream();
                IOUtils.copy(request, out);
            } finally {
                // Closing the output stream ends the request body; the caller's request stream is
                // left open.
                IOUtil.closeQuietly(out);
            }
        }

        try {
            // getInputStream throws for error statuses, so the exception is ignored and in stays
            // null; the status is then read from getResponseCode instead.
            try {
                in = connection.getInputStream();
            } catch (Exception e) {
                // Nothing to do, server returned an error.
            }
            // For non-200 replies the error body is drained and closed before the callback runs,
            // so callbacks see only the status code and a possibly null stream.
            if (connection.getResponseCode() != 200) {
                // Drain and close the error stream
                handleIOError(connection);
            }
            // Return result
            result = connectCallback.connected(connection.getResponseCode(), in, connection.getContentLength());
            return result;
        } catch (IOException e) {
            // Any IOException from reading the status or from the callback also drains the error
            // stream before being rethrown to the caller.
            handleIOError(connection);
            // rethrow error
            throw e;
        } finally {
            // The response stream is closed here in every case, so callbacks must finish reading
            // it before returning.
            IOUtil.closeQuietly(in);
        }
    }

    /**
     * Reads the error body byte by byte to its end and closes it, so no unread error data is left
     * on the connection; read failures are logged, not thrown.
     */
    private void handleIOError(HttpURLConnection connection) {
        final InputStream es = connection.getErrorStream();
        if (es != null) {
            try {
                while (es.read() > -1) {
                }
            } catch (IOException e) {
                logger.error("Unable to drain error stream", e);
            } finally {
                IOUtil.closeQuietly(es);
            }
        }
    }

    /**
     * Deletes records one at a time and keeps the status of the last failure; for three records
     * answered 200, 404, 500 the method returns 500, and 200 only if all succeed.
     */
    private int naiveMultiDelete(StorageRecordList records) throws IOException {
        // Local variable declaration:
        int errorCode = 200;
        int ret;

        // Do the work...
        for (final StorageRecord record : records.getRecords()) {
            // The record's context is passed as the type part of the binary URL.
            ret = delete(record.getServiceId(), record.getContext(), record.getKey());
            if (ret != 200) {
                errorCode = ret;
            }
        }

        // Return result;
        return errorCode;
    }

    private int multiDelete(StorageRecordList records) throws IOException {
        // Local variable declaration:
        final TakipiStorageConnectorResult<StorageRecordList> result;
        final int resultResponseCode;
        final Collection<StorageRecord> deletedItems;
        final Collection<StorageRecord> remainingItems;

        // Do the work...
        result = connect(buildJsonTarget("multidelete"), new JsonCallback<TakipiStorageConnectorResult<StorageRecordList>>(records.toJson()) {

            @Override
            public TakipiStorageConnectorResult<StorageRecordList> connected(int responseCode, JSONObject result) throws IOException {
                if (result == null) {
                    return new TakipiStorageConnectorResult<>(responseCode, null);
                }
                return new TakipiStorageConnectorResult<>(responseCode, StorageRecordList.create(result));
            }
        });
        // A non-200 status is returned directly so delete can fall back to item-by-item deletion.
        resultResponseCode = result.getResponseCode();
        if (resultResponseCode != 200) {
            // Error occurred while performing multi-delete
            return resultResponseCode;
        }

        // A 200 with an unparsable or non-object body leaves the payload null and is reported as
        // 500.
        if (result.getData() == null) {
            // Reply could not be parsed; treat as not all deleted
            return 500;
        }

        // Compare the input and output. Make sure nothing remains.
        deletedItems = result.getData().getRecords();
        // The list returned by the server is subtracted from a copy of the request, which relies
        // on StorageRecord equality; sending A, B and C and getting back A and C leaves B, which
        // is logged and reported as 500.
        remainingItems = Lists.newArrayList(records.getRecords());
        remainingItems.removeAll(deletedItems);
        if (remainingItems.isEmpty()) {
            return 200;
        }
        // At this point, not all items were deleted from database, but response code is still successful:
        logger.warn("Some items were not deleted - {}.", remainingItems);
        return 500;
    }
}
