package m;

import com.welbezo.stubs.backend.BackendStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogsUploaderTest {

	@TempDir
	Path dir;
	private Path home;
	private Path store;
	private BackendStandIn backend;

	@BeforeEach
	void setUp() throws Exception {
		home = dir.resolve("home");
		Files.createDirectories(home.resolve("log/agents"));
		Files.writeString(home.resolve("log/bugtale_service.log"), "service line\n");
		Files.writeString(home.resolve("log/agents/agent-1.log"), "agent line\n");
		// notes.txt shares the agents folder but is left out of the expected zip entries, which
		// name only the two .log files.
		Files.writeString(home.resolve("log/agents/notes.txt"), "not a log\n");
		store = dir.resolve("store");
		backend = new BackendStandIn(0, Set.of("S1#pw"), store).start();
	}

	@AfterEach
	void tearDown() {
		backend.stop();
	}

	@Test
	void uploadsZipOfServiceAndAgentLogs() throws Exception {
		ToolProcess result = ToolProcess.run("remotelogs", "S1#pw", home.toString(), backend.baseUrl());
		assertEquals(0, result.exitCode, result.output);

		List<Path> uploads = uploads();
		assertEquals(1, uploads.size());
		assertEquals(store.resolve("service_logs/S1"), uploads.get(0).getParent());
		Set<String> entries = new TreeSet<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(uploads.get(0)))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				// Entries are recorded as name=content, so the set check covers both the bare file
				// names, without their log folders, and each file's bytes.
				entries.add(e.getName() + "=" + new String(zip.readAllBytes()));
			}
		}
		assertEquals(Set.of("bugtale_service.log=service line\n", "agent-1.log=agent line\n"), entries);
	}

	@Test
	void wrongCredentialsUploadNothing() throws Exception {
		assertEquals(1, ToolProcess.run("remotelogs", "S1#wrong", home.toString(), backend.baseUrl()).exitCode);
		assertEquals(List.of(), uploads());
	}

	private List<Path> uploads() throws Exception {
		// When nothing was uploaded store may not exist, and Files.walk would throw on a missing
		// start path, so an empty list is returned instead.
		if (!Files.isDirectory(store)) {
			return List.of();
		}
		try (Stream<Path> files = Files.walk(store)) {
			return files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}
}
