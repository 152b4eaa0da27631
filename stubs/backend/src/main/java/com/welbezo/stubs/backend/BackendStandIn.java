// Stand-in for the backend server (HTTP, base address "<scheme>://host/", paths under service/) that the
// command-line tools of 002_com talk to. It listens on 127.0.0.1 only. Each backend path is one handler,
// registered in the constructor; later parts add theirs the same way with handle(path, handler).
package com.welbezo.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class BackendStandIn {

	private final HttpServer server;
	private final Set<String> services;
	private final Path store;
	private final InstallReportHandler reports = new InstallReportHandler();
	private final LogUploadHandler upload;

	/**
	 * port 0 picks a free port. services are the "id#pass" lines the backend knows. Uploads are
	 * kept as files under store.
	 */
	public BackendStandIn(int port, Set<String> services, Path store) throws IOException {
		this.services = services;
		this.store = store;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		}));

		upload = new LogUploadHandler(this);
		handle("/service/png", new PingHandler());
		handle("/service/ssu", upload::signUrl);
		handle(LogUploadHandler.UPLOAD_PATH, upload::upload);
		handle("/service/ir", reports);
	}

	public void handle(String path, HttpHandler handler) {
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} catch (RuntimeException | IOException e) {
				System.out.println(path + ": " + e);
				respond(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
	}

	public BackendStandIn start() {
		server.start();
		System.out.println("Backend stand-in at " + baseUrl() + " (uploads kept in " + store.toAbsolutePath() + ")");
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** A signed URL of this stand-in's upload storage for key (the upload is then kept as store/key). */
	public String signedUrl(String key) {
		return upload.signedUrl(key);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address the tools take as backend base URL; it ends in "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public Path store() {
		return store;
	}

	public boolean knowsService(String idAndPass) {
		return services.contains(idAndPass);
	}

	public InstallReportHandler reports() {
		return reports;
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

	static byte[] readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	/** Query parameters in the order sent; a repeated name keeps its last value. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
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

	/**
	 * -port N (required), -service id#pass (repeatable), -store DIR (default: a new temp
	 * directory). Runs until the process is stopped.
	 */
	public static void main(String[] args) throws IOException {
		create(args, "").start();
	}

	/** The stand-in the arguments of main describe, not yet started; extraUsage names options a caller took out. */
	static BackendStandIn create(String[] args, String extraUsage) throws IOException {
		Integer port = null;
		Set<String> services = new LinkedHashSet<>();
		Path store = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "-port": port = Integer.valueOf(args[i + 1]); break;
				case "-service": services.add(args[i + 1]); break;
				case "-store": store = Paths.get(args[i + 1]); break;
				default: port = null; i = args.length; break;
			}
		}
		if (port == null || args.length % 2 != 0) {
			System.out.println("Usage: BackendStandIn -port N [-service id#pass]... [-store DIR]" + extraUsage);
			System.exit(2);
		}
		if (store == null) {
			store = Files.createTempDirectory("backend-stand-in");
		}
		return new BackendStandIn(port, services, store);
	}
}
