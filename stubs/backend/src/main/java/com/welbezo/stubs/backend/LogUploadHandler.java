// Stand-in for the backend's simple-sign-URL servlet, service/ssu, and for the storage that its signed URLs point
// at, as the log uploader (remotelogs) uses them: it POSTs "id#pass#service_logs/<id>/<name>.zip" to service/ssu,
// takes the first line of the answer as the upload URL and PUTs the zip there, counting only HTTP 200 as done.
// Here the signed URL points back at this server (upload/<key>?expires=..&signature=..); a PUT with a valid
// signature keeps the bytes as <store>/<key>, and a GET of the same path reads them back.
package com.welbezo.stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class LogUploadHandler {

	static final String UPLOAD_PATH = "/upload/";
	private static final long URL_LIFETIME_SECONDS = 15 * 60;

	private final BackendStandIn backend;
	private final byte[] signingKey = new byte[32];

	LogUploadHandler(BackendStandIn backend) {
		this.backend = backend;
		new SecureRandom().nextBytes(signingKey);
	}

	/** service/ssu: answers the signed URL for a known "id#pass", 403 for any other. */
	void signUrl(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			BackendStandIn.respond(exchange, 405, "");
			return;
		}
		String[] request = new String(BackendStandIn.readBody(exchange), StandardCharsets.UTF_8).split("#", 3);
		if (request.length < 3 || !backend.knowsService(request[0] + "#" + request[1])) {
			System.out.println("service/ssu refused for service id " + request[0]);
			BackendStandIn.respond(exchange, 403, "unknown service");
			return;
		}
		String key = request[2];
		if (!key.startsWith("service_logs/" + request[0] + "/") || key.contains("..")) {
			BackendStandIn.respond(exchange, 400, "bad key");
			return;
		}
		System.out.println("service/ssu signed " + key);
		BackendStandIn.respond(exchange, 200, signedUrl(key) + "\n");
	}

	/** The URL under upload/ that a PUT of key's bytes may use for the next 15 minutes. */
	String signedUrl(String key) {
		long expires = System.currentTimeMillis() / 1000 + URL_LIFETIME_SECONDS;
		StringBuilder url = new StringBuilder(backend.baseUrl()).append(UPLOAD_PATH.substring(1));
		for (String segment : key.split("/")) {
			url.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20")).append('/');
		}
		url.setLength(url.length() - 1);
		return url.append("?expires=").append(expires).append("&signature=").append(sign(key, expires)).toString();
	}

	/** upload/<key>: PUT with a valid, unexpired signature stores the body; GET returns what is stored. */
	void upload(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring(UPLOAD_PATH.length());
		Path file = backend.store().resolve(key).normalize();
		if (!file.startsWith(backend.store().normalize())) {
			BackendStandIn.respond(exchange, 400, "bad key");
			return;
		}
		if ("GET".equals(exchange.getRequestMethod())) {
			if (Files.isRegularFile(file)) {
				BackendStandIn.respond(exchange, 200, Files.readAllBytes(file));
			} else {
				BackendStandIn.respond(exchange, 404, "");
			}
			return;
		}
		if (!"PUT".equals(exchange.getRequestMethod())) {
			BackendStandIn.respond(exchange, 405, "");
			return;
		}
		Map<String, String> query = BackendStandIn.query(exchange);
		long expires;
		try {
			expires = Long.parseLong(query.getOrDefault("expires", ""));
		} catch (NumberFormatException e) {
			BackendStandIn.respond(exchange, 403, "no expiry");
			return;
		}
		String signature = query.getOrDefault("signature", "");
		if (expires < System.currentTimeMillis() / 1000 || !MessageDigest.isEqual(
				sign(key, expires).getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII))) {
			BackendStandIn.respond(exchange, 403, "bad or expired signature");
			return;
		}
		byte[] body = BackendStandIn.readBody(exchange);
		Files.createDirectories(file.getParent());
		Files.write(file, body);
		System.out.println("upload stored " + body.length + " bytes as " + file);
		BackendStandIn.respond(exchange, 200, "");
	}

	private String sign(String key, long expires) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
			byte[] digest = mac.doFinal(("PUT\n" + key + "\n" + expires).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
