package m;

import com.welbezo.stubs.backend.BackendStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectionCheckerTest {

	@TempDir
	Path dir;

	@Test
	void pingsBackendWithGetAndPost() throws Exception {
		BackendStandIn backend = new BackendStandIn(0, Collections.emptySet(), dir).start();
		try {
			String url = backend.baseUrl() + "service/png";
			assertEquals(0, ToolProcess.run("checkconnection", "-url", url).exitCode);
			assertEquals(0, ToolProcess.run("checkconnection", "-url", url, "-post", "true").exitCode);
		} finally {
			backend.stop();
		}
	}

	@Test
	void failsWhenNothingListens() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port that is most likely free, so
		// the tool's connection attempt finds nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ToolProcess result = ToolProcess.run("checkconnection", "-url", "http://127.0.0.1:" + port + "/service/png");
		// The tool's output is the failure message, so a wrong exit code shows what it printed.
		assertEquals(1, result.exitCode, result.output);
	}
}
