// Stand-in for the StatsD server that the service's Pluto metrics go to (001 pluto/client/PlutoStatsdClient:
// UDP datagrams of newline-separated "name:value|type" lines, up to 512 bytes each, sent to the address in the
// face's PStatsdSettings). It listens on 127.0.0.1 only, keeps every line it gets in arrival order and prints it.
package com.welbezo.stubs.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsdStandIn {

	private final DatagramSocket socket;
	private final List<String> lines = new ArrayList<>();

	/** port 0 picks a free port. */
	public StatsdStandIn(int port) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public StatsdStandIn start() {
		Thread receiver = new Thread(this::receive, "statsd-stand-in");
		receiver.setDaemon(true);
		receiver.start();
		System.out.println("StatsdStandIn at 127.0.0.1:" + port());
		return this;
	}

	private void receive() {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				// Closed by stop().
				return;
			}
			String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			for (String line : datagram.split("\n")) {
				System.out.println("statsd " + line);
				synchronized (lines) {
					lines.add(line);
					lines.notifyAll();
				}
			}
		}
	}

	public void stop() {
		socket.close();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Waits up to timeoutMillis until at least count lines have arrived; returns the lines received by then. */
	public List<String> awaitLines(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lines) {
			while (lines.size() < count && System.currentTimeMillis() < end) {
				lines.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return new ArrayList<>(lines);
		}
	}

	/** -port N (required; 0 picks a free port; StatsD's usual port is 8125). Runs until the process is stopped. */
	public static void main(String[] args) throws Exception {
		Map<String, String> options = StandInServer.options(args);
		if (options == null || !options.containsKey("port")) {
			System.out.println("Usage: StatsdStandIn -port N");
			System.exit(2);
		}
		new StatsdStandIn(Integer.parseInt(options.get("port"))).start();
		Thread.currentThread().join();
	}
}
