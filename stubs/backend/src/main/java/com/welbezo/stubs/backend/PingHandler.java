// Stand-in for the backend's ping servlet, service/png, which the connection checker (checkconnection) calls:
// a GET, or a POST of the six bytes 0..5 as application/octet-stream. Only HTTP 200 counts as a good ping there.
package com.welbezo.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;

public class PingHandler implements HttpHandler {

	private static final byte[] POST_PAYLOAD = new byte[]{0, 1, 2, 3, 4, 5};

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		if ("GET".equals(method)) {
			BackendStandIn.respond(exchange, 200, "pong");
		} else if ("POST".equals(method)) {
			byte[] body = BackendStandIn.readBody(exchange);
			if (Arrays.equals(body, POST_PAYLOAD)) {
				BackendStandIn.respond(exchange, 200, "pong");
			} else {
				BackendStandIn.respond(exchange, 400, "unexpected ping payload of " + body.length + " bytes");
			}
		} else {
			BackendStandIn.respond(exchange, 405, "");
		}
	}
}
