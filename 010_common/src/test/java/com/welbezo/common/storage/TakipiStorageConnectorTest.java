package com.welbezo.common.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.welbezo.stubs.servers.StorageStandIn;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TakipiStorageConnectorTest {

    @TempDir
    Path store;

    private StorageStandIn server;
    private TakipiStorageConnector connector;

    @BeforeEach
    void start() throws Exception {
        server = new StorageStandIn(0, store, store.resolve("files"));
        server.start();
        connector = new TakipiStorageConnector(server.baseUrl());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void putGetDeleteRoundTrip() throws Exception {
        byte[] hit = "hit bytes".getBytes(StandardCharsets.UTF_8);

        assertEquals(200, connector.put("S1", "hits", "k1", hit));
        assertEquals(hit.length, connector.size("S1", "hits", "k1"));
        assertArrayEquals(hit, connector.get("S1", "hits", "k1").getData());

        assertEquals(200, connector.delete("S1", "hits", "k1"));
        TakipiStorageConnectorResult<byte[]> gone = connector.get("S1", "hits", "k1");
        assertEquals(404, gone.getResponseCode());
        assertNull(gone.getData());
    }

    @Test
    void bulkDeleteWithAMissingRecordFallsBackToSingleDeletes() throws Exception {
        connector.put("S1", "cerebro", "c1", new byte[]{1});

        // The server deletes c1 only; the reply lacks c2, so each record is deleted again one by one.
        int code = connector.delete(new StorageRecordList(List.of(
                StorageRecord.from("S1", "cerebro", "c1"), StorageRecord.from("S1", "cerebro", "c2"))));

        assertEquals(404, code);
        assertEquals(404, connector.exists("S1", "cerebro", "c1"));
    }

    @Test
    void bulkDeleteWithAnUnparsableReplyFallsBackToSingleDeletes() throws Exception {
        // Every request gets 200 with a body that is not JSON.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        plain.start();
        try {
            assertEquals(200, new TakipiStorageConnector("http://127.0.0.1:" + plain.getAddress().getPort())
                    .delete(new StorageRecordList(List.of(StorageRecord.from("S1", "cerebro", "c1")))));
        } finally {
            plain.stop(0);
        }
    }
}
