package host;

import com.welbezo.common.messages.ServicePushProto.PReportDaemonDiagnostics;
import com.welbezo.common.messages.ServiceServletProto.PAgentFatalityReport;
import com.welbezo.common.messages.ServiceServletProto.PBatchSignedUrlRequest;
import com.welbezo.common.messages.ServiceProto.PDaemonDiagnostics;
import com.welbezo.common.messages.TandemProto.PReportDaemonDiagnosticsRequest;
import com.welbezo.common.messages.TandemProto.PReportFatalityRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUploadLogsRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11: log, dump and diagnostics uploads through signed URLs, and fatality reports. */
class UploadsTest {

	static HostRun run;

	@BeforeAll
	static void start() throws Exception {
		run = new HostRun(HostRun.TOKEN);
	}

	@AfterAll
	static void stop() throws Exception {
		run.host.stop();
	}

	@Test
	void logsDumpsDiagnosticsAndFatalitiesAreHandedIn() throws Exception {
		Path agents = Files.createDirectories(run.home.resolve("log/agents"));
		Files.writeString(agents.resolve("agent-7.log"), "agent line");
		Files.writeString(agents.resolve("agent-8.dead"), "dead agent line");
		Path dump = Files.createDirectories(run.home.resolve("Dumps")).resolve("crash.dmp");
		Files.writeString(dump, "dump bytes");
		run.host.send(StandInHost.request(PTandemNativeRequestType.UPLOAD_LOGS).setUploadLogs(PUploadLogsRequest.newBuilder().setPid(5).setForce(true)));

		Path logs = run.backend.store().resolve("service_logs/S1");
		List<String> entries = zipEntries(uploaded(logs, "_pid_5.zip"));
		assertTrue(entries.contains("agent-7.log"), entries.toString());
		assertTrue(entries.contains("agent-8.dead"), entries.toString());
		assertTrue(entries.stream().anyMatch(e -> e.endsWith("_pid_5.log")), entries.toString());
		// Uploaded: the dead agent file is cleaned, the agent log stays.
		assertFalse(Files.exists(agents.resolve("agent-8.dead")));
		assertTrue(Files.exists(agents.resolve("agent-7.log")));
		uploaded(logs, "crash");
		for (int i = 0; i < 50 && Files.exists(dump); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(dump));

		Path crash = Files.writeString(run.home.resolve("crash-report.txt"), "agent 7 crashed");
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_FATALITY).setReportFatality(PReportFatalityRequest.newBuilder()
				.setAgentPid(7).setServiceId("S1").setCrashReportPath(run.home.resolve("no-such-report.txt").toString())));
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_FATALITY).setReportFatality(PReportFatalityRequest.newBuilder()
				.setAgentPid(7).setServiceId("S1").setCrashReportPath(crash.toString())));
		for (int i = 0; i < 50 && run.service.received("rf").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, run.service.received("rf").size());
		assertEquals("agent 7 crashed", ((PAgentFatalityReport) run.service.received("rf").get(0)).getCrashReport());

		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_DAEMON_DIAGNOSTICS).setReportDaemonDiagnostics(
				PReportDaemonDiagnosticsRequest.newBuilder().setPartialDaemonDiagnostics(PDaemonDiagnostics.newBuilder().setFreeText("native part"))
						.setRequest(PReportDaemonDiagnostics.newBuilder().setIncludeJavaThreads(true).setJavaThreadDumpIterations(1)
								.setIncludeLogTail(true).setLogTailSize(5).setTargetUrlPrefix("diagnostics/"))));
		String diagnostics = Files.readString(uploaded(run.backend.store().resolve("diagnostics"), "daemon-diag-S1-"));
		assertTrue(diagnostics.contains("native part") && diagnostics.contains("Java Threads"), diagnostics);
		assertTrue(run.service.received("bsu").stream().anyMatch(r -> ((PBatchSignedUrlRequest) r).getRequests(0).getKey().startsWith("diagnostics/")));
		String log = Files.readString(run.home.resolve("log/service.log"));
		assertTrue(log.contains("Unable to report fatality (agent: 7"), log);
	}

	/** The file stored by the backend stand-in under folder whose name contains part, waiting up to 5 s for it. */
	private static Path uploaded(Path folder, String part) throws Exception {
		for (int i = 0; i < 50; i++) {
			if (Files.isDirectory(folder)) {
				try (Stream<Path> files = Files.list(folder)) {
					List<Path> found = files.filter(f -> f.getFileName().toString().contains(part)).collect(Collectors.toList());
					if (!found.isEmpty()) {
						return found.get(0);
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing uploaded to " + folder + " named *" + part + "*");
	}

	private static List<String> zipEntries(Path zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				names.add(entry.getName());
			}
		}
		return names;
	}
}
