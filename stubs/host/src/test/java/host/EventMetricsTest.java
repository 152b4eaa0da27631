package host;

import com.google.protobuf.TextFormat;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.KeyProto.PRawRequestKey;
import com.welbezo.common.messages.KeyProto.PRawRequestLocation;
import com.welbezo.common.messages.KeyProto.PRequestKey;
import com.welbezo.common.messages.KeyProto.PRequestType;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.RequestRulesProto.PRequestRuleType;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataRequest;
import com.welbezo.common.messages.StatsProto.PAgentStats;
import com.welbezo.common.messages.StatsProto.PHitStats;
import com.welbezo.common.messages.StatsProto.PRequestHitStats;
import com.welbezo.common.messages.StatsProto.PServiceStats;
import com.welbezo.common.messages.TandemProto.PReportServiceStatsRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.stubs.servers.StatsdStandIn;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J10's event metrics: an agent's hit stats of an event whose request data the backend holds (its -requestData file)
 * reach StatsD as event lines; the first report has the service ask the backend for that data (mgrp).
 */
class EventMetricsTest {

	@Test
	void hitStatsOfAKnownEventReachStatsd() throws Exception {
		StatsdStandIn statsd = new StatsdStandIn(0).start();
		PServiceFaceSettings settings = TextFormat.parse("pluto_settings { pluto_enabled: true client_settings { statsd_settings {"
				+ " address: \"127.0.0.1:" + statsd.port() + "\" events_pattern: \"events.${serviceid}.${eventtype}.${eventname}\" } } }",
				PServiceFaceSettings.class);
		Path requestData = Files.createTempFile("request-data", ".txt");
		HostRun run = new HostRun(HostRun.TOKEN, endpoints -> {
			endpoints.faceSettings(settings);
			endpoints.requestDataFile(requestData);
		});
		String face = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		AgentClasses classes = new AgentClasses(run.home, "Alpha");
		String classpath = classes.sync(run.host, 4242, face);

		PRawRequestLocation location = classes.location("Alpha");
		PReportServiceStatsRequest report = PReportServiceStatsRequest.newBuilder().setStats(PServiceStats.newBuilder().addAgents(
				PAgentStats.newBuilder().setAppKey(PApplicationKey.newBuilder().setServiceId(face).setClasspathId(classpath)).setAgentPid(4242)
						.setHitStats(PHitStats.newBuilder().addRequestHitStats(PRequestHitStats.newBuilder().setTotalHitCount(3)
								.setRawRequestKey(PRawRequestKey.newBuilder().setType(PRequestType.EXCEPTION).setRequestHash(11)
										.setOrigLocation(location)))))).build();
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_SERVICE_STATS).setReportServiceStats(report));
		SnapshotsTest.await(() -> !run.service.received("mgrp").isEmpty());

		// The backend learns the event under the key the service asked for; the next report asks again and gets its data.
		PRequestKey key = ((PMultiPlutoDataRequest) run.service.received("mgrp").get(0)).getSubRequests(0).getExtendedRequestKeys(0).getRequestKey();
		Files.writeString(requestData, TextFormat.shortDebugString(PRequestDataForPluto.newBuilder().setServiceId(face).setRequestKey(key)
				.setType(PRequestRuleType.RRT_CAUGHT).setError("java.lang.IllegalStateException").setRequestId(3)) + "\n");
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_SERVICE_STATS).setReportServiceStats(report));
		SnapshotsTest.await(() -> log(run).contains("Metrics publisher event data received (event count: 1)"));
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_SERVICE_STATS).setReportServiceStats(report));
		String line = "events." + face + ".caught_exception.IllegalStateException:3";
		assertTrue(statsd.awaitLines(1, 5000).stream().anyMatch(l -> l.startsWith(line)), statsd.awaitLines(1, 0).toString());
		run.host.stop();
		statsd.stop();
	}

	private static String log(HostRun run) {
		try {
			return Files.readString(run.home.resolve("log/service.log"));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
