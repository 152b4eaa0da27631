// Common part of the HTTP stand-ins in this module (the hybrid storage server and the Jira REST server):
// a JDK HttpServer on 127.0.0.1 only, one handler per path prefix, errors answered as 500.
package com.welbezo.stubs.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public abstract class StandInServer {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;

	protected StandInServer(int port, String threadName) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, threadName);
			t.setDaemon(true);
			return t;
		}));
	}

	protected void handle(String path, HttpHandler handler) {
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} catch (RuntimeException | IOException e) {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
				respond(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
	}

	public void start() {
		server.start();
		System.out.println(getClass().getSimpleName() + " at " + baseUrl());
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:port, without a trailing "/": the clients append paths starting with "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	static void respond(HttpExchange exchange, int code, String body) throws IOException {
		respond(exchange, code, body.getBytes(StandardCharsets.UTF_8));
	}

	static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Written without HTML escaping, so URLs in the reply keep their "=" and "&". */
	static void respondJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		respond(exchange, code, GSON.toJson(json));
	}

	/** The request body as JSON, or null when it is not JSON. */
	static JsonElement readJson(HttpExchange exchange) throws IOException {
		try {
			return JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8));
		} catch (JsonParseException e) {
			return null;
		}
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	/** Query parameters; a repeated name keeps its last value. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null || raw.isEmpty()) {
			return result;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}

	/** A string member of the object, or null when the object or member is missing or not a string. */
	static String string(JsonObject object, String name) {
		JsonElement value = object == null ? null : object.get(name);
		return value instanceof JsonPrimitive && ((JsonPrimitive) value).isString() ? value.getAsString() : null;
	}

	/** "-name value" pairs into a map; null when malformed. */
	static Map<String, String> options(String[] args) {
		Map<String, String> result = new LinkedHashMap<>();
		if (args.length % 2 != 0) {
			return null;
		}
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("-")) {
				return null;
			}
			result.put(args[i].substring(1), args[i + 1]);
		}
		return result;
	}
}
