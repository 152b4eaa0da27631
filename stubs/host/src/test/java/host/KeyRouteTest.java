package host;

import com.google.protobuf.TextFormat;
import com.welbezo.common.messages.CyclopsProto.PCyclopsBatch;
import com.welbezo.common.messages.KeyProto.PRequestKey;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.ProcessReportProto.PProcessReport;
import com.welbezo.common.messages.ServicePushProto.PUpdateServiceRequestsRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetRequestDataForPlutoRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceResult;
import com.welbezo.common.messages.ServiceServletProto.PRegisterServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PReportCyclopsBatchRequest;
import com.welbezo.common.messages.StatsProto.PServiceStats;
import com.welbezo.common.messages.TandemProto.PNewCyclopsBatch;
import com.welbezo.common.messages.TandemProto.PReportFacelessProcessesRequest;
import com.welbezo.common.messages.TandemProto.PReportServiceStatsRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUpdateServiceRequests;
import com.welbezo.stubs.backend.BackendStandIn;
import com.welbezo.stubs.backend.ServiceEndpoints;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A service registered with installation.key instead of a token goes the legacy way: rs with the key's service id and
 * password, then stats (sst), JVM metrics (rcb), event data (grp) and process reports (rp) of the main face alone. The
 * key is one the backend stand-in hands out with a face (full_key); the backend then knows its id#pass.
 */
class KeyRouteTest {

	@Test
	void keyRegistersAndReportsTheLegacyWay() throws Exception {
		String key = handedOutKey();
		String[] parts = key.split("#");
		HostRun run = new HostRun("installation.key", key, Set.of(parts[0] + "#" + parts[1]), endpoints -> { }, new Properties());
		PRegisterFacelessServiceResult result = run.host.registerResponse().getRegisterService().getResult();
		assertTrue(result.getAuthenticated(), run.output.toString());
		assertEquals(parts[0], result.getMainServiceId());
		assertEquals(parts[1], ((PRegisterServiceRequest) run.service.received("rs").get(0)).getServicePassword());

		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_SERVICE_STATS).setReportServiceStats(
				PReportServiceStatsRequest.newBuilder().setStats(TextFormat.parse("agents { app_key { service_id: \"" + parts[0]
						+ "\" } agent_pid: 42 gc_stats { times: 5 } }", PServiceStats.class))));
		assertEquals(parts[0], ((PServiceStats) run.service.received("sst").get(0)).getAgents(0).getAppKey().getServiceId());
		run.host.send(StandInHost.request(PTandemNativeRequestType.NEW_CYCLOPS_BATCH).setNewCyclopsBatch(PNewCyclopsBatch.newBuilder()
				.setBatch(TextFormat.parse("cyclops { service_id: \"" + parts[0] + "\" gauges { value { long_value: 77 } } }", PCyclopsBatch.class))));
		assertEquals(parts[0], ((PReportCyclopsBatchRequest) run.service.received("rcb").get(0)).getServiceId());
		PRequestKey requestKey = TextFormat.parse("request_hash: 11 stack_hash: 12", PRequestKey.class);
		run.service.addRequestData(PRequestDataForPluto.newBuilder().setServiceId(parts[0]).setRequestKey(requestKey).setRequestId(3).build());
		run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_SERVICE_REQUESTS).setUpdateServiceRequests(PUpdateServiceRequests
				.newBuilder().setUpdateServiceRequestsRequest(PUpdateServiceRequestsRequest.newBuilder().setServiceId(parts[0])
						.addUpdateServiceRequestsKeys(requestKey))));
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_FACELESS_PROCESSES).setReportFacelessProcesses(
				PReportFacelessProcessesRequest.newBuilder().setProcessReport(PFacelessProcessReport.newBuilder())));
		String received = "Metrics publisher event data received (event count: 1)";
		for (int i = 0; i < 300 && (run.service.received("rp").isEmpty() || !log(run).contains(received)); i++) {
			Thread.sleep(100);
		}
		// The event data the backend holds for the key grp asked for reached the main face.
		assertEquals(requestKey, ((PGetRequestDataForPlutoRequest) run.service.received("grp").get(0)).getExtendedRequestKeys(0).getRequestKey());
		assertTrue(log(run).contains(received), log(run));
		assertEquals(parts[0], ((PProcessReport) run.service.received("rp").get(0)).getDaemonProcess().getServiceId());
		run.host.stop();
	}

	private static String log(HostRun run) throws Exception {
		return Files.readString(run.home.resolve("log/service.log"));
	}

	/** The full_key of the main face as the backend stand-in answers a token registration (rfs). */
	private static String handedOutKey() throws Exception {
		BackendStandIn issuer = new BackendStandIn(0, Set.of(), Files.createTempDirectory("issuer-store"));
		new ServiceEndpoints(issuer, HostRun.TOKEN);
		issuer.start();
		HttpURLConnection connection = (HttpURLConnection) URI.create(issuer.baseUrl() + "service/rfs").toURL().openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			PRegisterFacelessServiceRequest.newBuilder().setToken(HostRun.TOKEN).build().writeTo(out);
		}
		try (InputStream in = connection.getInputStream()) {
			return PRegisterFacelessServiceResult.parseFrom(in).getFaces(0).getFullKey();
		} finally {
			issuer.stop();
		}
	}
}
