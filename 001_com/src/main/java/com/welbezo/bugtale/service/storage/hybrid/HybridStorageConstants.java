/*
 * Context names passed as the second argument to HybridStorageClient's put, get, delete and exists
 * calls, so that handlers for different kinds of data call the server with different contexts.
 */
package com.welbezo.bugtale.service.storage.hybrid;

public class HybridStorageConstants {

    public static final String STORAGE_CONTEXT_HITS = "hits";
    public static final String STORAGE_CONTEXT_SILVER_NAMER = "silver-namer";
    public static final String STORAGE_CONTEXT_SOURCE_CODE = "source-code";
    public static final String STORAGE_CONTEXT_CEREBRO = "cerebro";
    public static final String STORAGE_CONTEXT_OVERMIND = "overmind";
    public static final String STORAGE_CONTEXT_WHITE_TIGER = "white-tiger";

}
