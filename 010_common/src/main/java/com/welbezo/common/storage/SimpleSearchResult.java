package com.welbezo.common.storage;

/**
 * Answer to a simplesearch call: the data found and the path it was found under.
 */
public class SimpleSearchResult {

    private final String data;
    private final String path;

    public static SimpleSearchResult create(String data, String path) {
        return new SimpleSearchResult(data, path);
    }

    private SimpleSearchResult(String data, String path) {
        this.data = data;
        this.path = path;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }
}
