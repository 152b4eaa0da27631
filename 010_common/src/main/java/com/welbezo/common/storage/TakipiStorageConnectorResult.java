/*
 * Pairs an HTTP status code with an optional payload. The connector leaves data null when the
 * status is not 200 or the body could not be parsed.
 */
package com.welbezo.common.storage;

public class TakipiStorageConnectorResult<T> {

    public TakipiStorageConnectorResult(int response, T data) {
        this.response = response;
        this.data = data;
    }

    public int getResponseCode() {
        return response;
    }

    public T getData() {
        return data;
    }

    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////

    private final int response;
    private final T data;
}
