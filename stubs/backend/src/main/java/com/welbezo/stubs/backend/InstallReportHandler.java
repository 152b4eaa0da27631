// Stand-in for the backend's install-report servlet, service/ir, to which smartattach sends its status codes
// as GET ?status=<code>&os=win|osx|nix[&sid=<service id>][&es=<extra text>]. Each report is kept in arrival
// order and printed.
package com.welbezo.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InstallReportHandler implements HttpHandler {

	private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			BackendStandIn.respond(exchange, 405, "");
			return;
		}
		Map<String, String> report = BackendStandIn.query(exchange);
		if (!report.containsKey("status")) {
			BackendStandIn.respond(exchange, 400, "status missing");
			return;
		}
		received.add(report);
		System.out.println("service/ir " + report);
		BackendStandIn.respond(exchange, 200, "");
	}

	/** The reports so far, each as its query parameters. */
	public List<Map<String, String>> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The status codes so far, in arrival order. */
	public List<Integer> statusCodes() {
		List<Integer> codes = new ArrayList<>();
		for (Map<String, String> report : received()) {
			codes.add(Integer.valueOf(report.get("status")));
		}
		return codes;
	}
}
