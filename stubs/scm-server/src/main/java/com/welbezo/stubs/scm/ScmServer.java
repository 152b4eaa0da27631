package com.welbezo.stubs.scm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bitbucket Server (REST 1.0), GitHub (REST v3 and GraphQL blame) and GitLab (API v4)
 * hosts the SCM clients call. Serves, on 127.0.0.1, the repositories of a folder read by RepoStore:
 * /rest/api/1.0/... as Bitbucket, /api/v3/... and /api/graphql as GitHub Enterprise, /api/v4/... as GitLab.
 * Start: java -cp scm-server-1.0-SNAPSHOT.jar:gson-2.11.0.jar com.welbezo.stubs.scm.ScmServer PORT REPOSITORY_FOLDER
 */
public class ScmServer implements AutoCloseable {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An answer: status, content type and body. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Reply json(Object value) {
            return json(200, value);
        }
    }

    /** What a handler needs from a request: decoded path segments, query, body and the server's base URL. */
    record Call(String method, List<String> segments, Map<String, String> query, String body, String base) {
        String seg(int i) {
            return segments.get(i);
        }

        /** Segments from index i on, joined with "/". */
        String rest(int i) {
            return String.join("/", segments.subList(i, segments.size()));
        }
    }

    private final HttpServer server;

    public ScmServer(int port, Path folder) throws IOException {
        RepoStore store = new RepoStore(folder);
        BitbucketRoutes bitbucket = new BitbucketRoutes(store);
        GitHubRoutes github = new GitHubRoutes(store);
        GitLabRoutes gitlab = new GitLabRoutes(store);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                Call call = call(exchange);
                String path = exchange.getRequestURI().getRawPath();
                if (path.startsWith("/rest/api/1.0/")) {
                    reply = bitbucket.handle(call, 3);
                } else if (path.startsWith("/api/v3/") || path.equals("/api/graphql")) {
                    reply = github.handle(call, path.equals("/api/graphql") ? 1 : 2);
                } else if (path.startsWith("/api/v4/")) {
                    reply = gitlab.handle(call, 2);
                } else {
                    reply = null;
                }
                if (reply == null) {
                    // Every unmatched path gets the same {"message": "Not Found"} body whichever
                    // host is imitated, unlike Bitbucket Server, which answers 404 with an
                    // "errors" array, and GitLab, whose message reads "404 Not Found".
                    reply = Reply.json(404, Map.of("message", "Not Found"));
                }
            } catch (RuntimeException e) {
                reply = Reply.json(500, Map.of("message", String.valueOf(e)));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            reply.headers().forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Call call(HttpExchange exchange) throws IOException {
        List<String> segments = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
            .filter(s -> !s.isEmpty()).map(ScmServer::decode).toList();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        // Call carries no request headers, so no handler can check credentials here; the hosts
        // imitated require authentication for private repositories.
        return new Call(exchange.getRequestMethod(), segments, query, body, base);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Builds a JSON object from key, value pairs, keeping their order. */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        ScmServer server = new ScmServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("SCM stand-in on http://127.0.0.1:" + server.port() + " serving " + args[1]);
    }
}
