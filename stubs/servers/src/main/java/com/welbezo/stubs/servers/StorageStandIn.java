// Stand-in for the hybrid storage server, the REST key/value store that the service reaches through
// 010_common com.welbezo.common.storage.TakipiStorageConnector (HybridStorageClient in 001) when a face's
// storage type is STORAGE_TYPE_HYBRID. Paths under <endpoint>/storage/v1:
//   binary/<serviceId>/<type>/<key>   PUT keeps the body, GET gives it back, HEAD answers its size, DELETE drops it
//                                     (404 when there is no such object)
//   json/multidelete                  POST {"records":[{serviceId,type,key}..]}: deletes them, answers the ones deleted
//   json/simplefetch                  POST {"path",encodingType PLAIN}: {"data": text of that file, "path"}
//   json/simplesearch                 POST {"name","baseSearchPath","preventDuplicates"}: finds the file by name under
//                                     the base path, {"data","path": folder it was found in}
//   diag/ping (GET), diag/version (GET, plain text), diag/status (POST, counts and sizes per context, machine figures)
// Objects are files under <store>/binary; the files for simplefetch/simplesearch are read from the files folder.
package com.welbezo.stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StorageStandIn extends StandInServer {

	static final String API_PATH = "/storage/v1";
	static final String VERSION = "1.0-stand-in";

	/** Type (context) names the service stores under, and the name the status reply counts them by. */
	private static final String[][] CONTEXT_COUNTERS = {
			{"hits", "hits"}, {"silver-namer", "namers"}, {"source-code", "sourceCode"},
			{"cerebro", "cerebro"}, {"overmind", "overmind"}, {"white-tiger", "tigers"}};

	private final Path binaryRoot;
	private final Path filesRoot;

	/** port 0 picks a free port. Objects are kept under store/binary; simplefetch/simplesearch read under files. */
	public StorageStandIn(int port, Path store, Path files) throws IOException {
		super(port, "storage-stand-in");
		this.binaryRoot = store.resolve("binary").toAbsolutePath().normalize();
		this.filesRoot = files.toAbsolutePath().normalize();
		Files.createDirectories(binaryRoot);
		Files.createDirectories(filesRoot);

		handle(API_PATH + "/binary/", this::binary);
		handle(API_PATH + "/json/multidelete", this::multiDelete);
		handle(API_PATH + "/json/simplefetch", this::simpleFetch);
		handle(API_PATH + "/json/simplesearch", this::simpleSearch);
		handle(API_PATH + "/diag/ping", exchange -> answer(exchange, "GET", 200, ""));
		handle(API_PATH + "/diag/version", exchange -> answer(exchange, "GET", 200, VERSION));
		handle(API_PATH + "/diag/status", this::status);
	}

	private void binary(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring((API_PATH + "/binary/").length());
		Path file = binaryRoot.resolve(name).normalize();
		// serviceId, type and key: at least three levels, and nothing outside the store.
		if (!file.startsWith(binaryRoot) || binaryRoot.relativize(file).getNameCount() < 3) {
			respond(exchange, 400, "expected binary/<serviceId>/<type>/<key>");
			return;
		}
		String method = exchange.getRequestMethod();
		boolean exists = Files.isRegularFile(file);
		int code;
		switch (method) {
			case "PUT":
				Files.createDirectories(file.getParent());
				Files.write(file, readBody(exchange));
				respond(exchange, code = 200, "");
				break;
			case "GET":
				code = exists ? 200 : 404;
				respond(exchange, code, exists ? Files.readAllBytes(file) : new byte[0]);
				break;
			case "HEAD":
				code = exists ? 200 : 404;
				if (exists) {
					// HttpServer sends no length of its own for HEAD; the connector reads this one.
					exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
				}
				exchange.sendResponseHeaders(code, -1);
				break;
			case "DELETE":
				code = Files.deleteIfExists(file) ? 200 : 404;
				respond(exchange, code, "");
				break;
			default:
				respond(exchange, code = 405, "");
				break;
		}
		System.out.println(method + " " + name + " -> " + code);
	}

	private void multiDelete(HttpExchange exchange) throws IOException {
		JsonObject request = postedObject(exchange);
		if (request == null || !request.has("records") || !request.get("records").isJsonArray()) {
			respond(exchange, 400, "expected {\"records\":[...]}");
			return;
		}
		JsonArray records = request.getAsJsonArray("records");
		JsonArray deleted = new JsonArray();
		for (JsonElement element : records) {
			JsonObject record = element.getAsJsonObject();
			Path file = binaryRoot.resolve(string(record, "serviceId") + "/" + string(record, "type") + "/" + string(record, "key")).normalize();
			if (file.startsWith(binaryRoot) && Files.deleteIfExists(file)) {
				deleted.add(record);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("records", deleted);
		System.out.println("multidelete " + deleted.size() + " of " + records.size());
		respondJson(exchange, 200, reply);
	}

	private void simpleFetch(HttpExchange exchange) throws IOException {
		JsonObject request = postedObject(exchange);
		String path = string(request, "path");
		if (path == null || !"PLAIN".equals(string(request, "encodingType"))) {
			respond(exchange, 400, "expected {\"path\":..,\"encodingType\":\"PLAIN\"}");
			return;
		}
		Path file = underFiles(path);
		if (file == null || !Files.isRegularFile(file)) {
			respond(exchange, 404, "");
			return;
		}
		respondJson(exchange, 200, dataReply(file, path));
	}

	private void simpleSearch(HttpExchange exchange) throws IOException {
		JsonObject request = postedObject(exchange);
		String name = string(request, "name");
		String base = string(request, "baseSearchPath");
		if (name == null || base == null || !"PLAIN".equals(string(request, "encodingType"))) {
			respond(exchange, 400, "expected {\"name\",\"baseSearchPath\",\"preventDuplicates\",\"encodingType\":\"PLAIN\"}");
			return;
		}
		Path baseDir = underFiles(base);
		if (baseDir == null || !Files.isDirectory(baseDir)) {
			respond(exchange, 404, "");
			return;
		}
		List<Path> found;
		try (Stream<Path> walk = Files.walk(baseDir)) {
			found = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().equals(name)).sorted().collect(Collectors.toList());
		}
		boolean preventDuplicates = request.has("preventDuplicates") && request.get("preventDuplicates").getAsBoolean();
		if (found.isEmpty() || (preventDuplicates && found.size() > 1)) {
			// A name that is not there, or not the only one when duplicates are to be prevented.
			respond(exchange, found.isEmpty() ? 404 : 409, "");
			return;
		}
		String folder = baseDir.relativize(found.get(0).getParent()).toString();
		String path = folder.isEmpty() ? base : (base.endsWith("/") ? base : base + "/") + folder;
		respondJson(exchange, 200, dataReply(found.get(0), path));
	}

	private void status(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			respond(exchange, 405, "");
			return;
		}
		JsonObject reply = new JsonObject();
		for (String[] counter : CONTEXT_COUNTERS) {
			long count = 0;
			long size = 0;
			try (Stream<Path> services = Files.list(binaryRoot)) {
				for (Path service : (Iterable<Path>) services::iterator) {
					Path context = service.resolve(counter[0]);
					if (!Files.isDirectory(context)) {
						continue;
					}
					try (Stream<Path> walk = Files.walk(context)) {
						for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
							count++;
							size += Files.size(file);
						}
					}
				}
			}
			reply.addProperty(counter[1] + "Count", count);
			reply.addProperty(counter[1] + "SizeBytes", size);
		}
		com.sun.management.OperatingSystemMXBean os =
				(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Runtime runtime = Runtime.getRuntime();
		reply.addProperty("freeSpaceLeftBytes", Files.getFileStore(binaryRoot).getUsableSpace());
		reply.addProperty("machineName", InetAddress.getLocalHost().getHostName());
		reply.addProperty("pid", Long.toString(ProcessHandle.current().pid()));
		reply.addProperty("jvmUpTimeMillis", ManagementFactory.getRuntimeMXBean().getUptime());
		reply.addProperty("availableProcessors", (long) runtime.availableProcessors());
		reply.addProperty("loadAverage", os.getSystemLoadAverage());
		reply.addProperty("processCpuLoad", os.getProcessCpuLoad());
		reply.addProperty("totalRamBytes", os.getTotalMemorySize());
		reply.addProperty("usedRamBytes", os.getTotalMemorySize() - os.getFreeMemorySize());
		reply.addProperty("heapSizeBytes", runtime.totalMemory());
		long metaspace = 0;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (pool.getName().equals("Metaspace")) {
				metaspace = pool.getUsage().getUsed();
			}
		}
		reply.addProperty("permGenSizeBytes", metaspace);
		reply.addProperty("version", VERSION);
		respondJson(exchange, 200, reply);
	}

	/** Answers the given code for the expected method, 405 for any other. */
	private static void answer(HttpExchange exchange, String method, int code, String body) throws IOException {
		respond(exchange, method.equals(exchange.getRequestMethod()) ? code : 405, body);
	}

	/** The file a client path names, taken as relative to the files folder; null when it leads outside. */
	private Path underFiles(String path) {
		Path file = filesRoot.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
		return file.startsWith(filesRoot) ? file : null;
	}

	private static JsonObject dataReply(Path file, String path) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("data", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		reply.addProperty("path", path);
		return reply;
	}

	/** The POSTed JSON object, or null when the method is not POST or the body is no JSON object. */
	private static JsonObject postedObject(HttpExchange exchange) throws IOException {
		JsonElement parsed = "POST".equals(exchange.getRequestMethod()) ? readJson(exchange) : null;
		return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
	}

	/**
	 * -port N (required; 0 picks a free port), -store DIR (default: a new temp directory),
	 * -files DIR (default: STORE/files). Runs until the process is stopped.
	 */
	public static void main(String[] args) throws IOException {
		Map<String, String> options = options(args);
		if (options == null || !options.containsKey("port")) {
			System.out.println("Usage: StorageStandIn -port N [-store DIR] [-files DIR]");
			System.exit(2);
		}
		Path store = options.containsKey("store") ? Paths.get(options.get("store")) : Files.createTempDirectory("storage-stand-in");
		Path files = options.containsKey("files") ? Paths.get(options.get("files")) : store.resolve("files");
		StorageStandIn standIn = new StorageStandIn(Integer.parseInt(options.get("port")), store, files);
		standIn.start();
		System.out.println("Objects kept under " + standIn.binaryRoot + "; simplefetch/simplesearch read under " + standIn.filesRoot);
	}
}
