package host;

import com.google.protobuf.TextFormat;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.CyclopsProto.PCyclopsBatch;
import com.welbezo.common.messages.KeyProto.PRequestKey;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.ServicePushProto.PUpdateServiceRequestsRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiReportCyclopsBatchRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsRequest;
import com.welbezo.common.messages.ServiceProto.PSystemInfo;
import com.welbezo.common.messages.StatsProto.PServiceStats;
import com.welbezo.common.messages.TandemProto.PInternalPeriodicStats;
import com.welbezo.common.messages.TandemProto.PNewCyclopsBatch;
import com.welbezo.common.messages.TandemProto.PReportFacelessProcessesRequest;
import com.welbezo.common.messages.TandemProto.PReportServiceStatsRequest;
import com.welbezo.common.messages.TandemProto.PReportSystemInfoRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUpdateServiceRequests;
import com.welbezo.stubs.servers.StatsdStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J10: agent stats, JVM metrics, event data, system info, process reports and periodic stats of a running service. */
class StatsTest {

	static StatsdStandIn statsd;
	static HostRun run;

	@BeforeAll
	static void start() throws Exception {
		statsd = new StatsdStandIn(0).start();
		PServiceFaceSettings settings = TextFormat.parse("pluto_settings { pluto_enabled: true client_settings { statsd_settings {"
				+ " address: \"127.0.0.1:" + statsd.port() + "\" custom_metrics_pattern: \"custom.${serviceid}.${metric}\""
				+ " system_pattern: \"jvm.${serviceid}.${systemmetrics}\" } } }", PServiceFaceSettings.class);
		run = new HostRun(HostRun.TOKEN, endpoints -> endpoints.faceSettings(settings));
	}

	@AfterAll
	static void stop() throws Exception {
		run.host.stop();
		statsd.stop();
	}

	@Test
	void statsReachTheBackendAndStatsd() throws Exception {
		// The stats of an agent of a service this collector doesn't hold are dropped; S1's go out.
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_SERVICE_STATS).setReportServiceStats(
				PReportServiceStatsRequest.newBuilder().setStats(TextFormat.parse("is_first_fragment: true internal_stats { machine_name: \"box1\" } agents {"
						+ " app_key { service_id: \"S9\" } agent_pid: 7 } agents { app_key { service_id: \"S1\" } agent_pid: 42"
						+ " agent_name: \"shop\" metric_stats { clients { metrics { type: COUNT count_value: 5 } }"
						+ " metadatas { context_metadatas { name { plain_name: \"com.acme.Shop#buy#()V\" } }"
						+ " metric_metadatas { name { plain_name: \"orders\" } } } } }", PServiceStats.class))));
		PMultiStatsRequest stats = (PMultiStatsRequest) run.service.received("msst").get(0);
		assertEquals(1, stats.getSubRequestsCount());
		assertEquals("S1", stats.getSubRequests(0).getServiceId());
		assertTrue(stats.getSubRequests(0).getAgents(0).hasMetricStats());
		assertEquals("box1", stats.getInternalStats().getMachineClientName().getName());
		assertTrue(statsd.awaitLines(1, 5000).contains("custom.S1.orders:5.0|c"), statsd.awaitLines(1, 0).toString());

		run.host.send(StandInHost.request(PTandemNativeRequestType.NEW_CYCLOPS_BATCH).setNewCyclopsBatch(PNewCyclopsBatch.newBuilder()
				.setBatch(TextFormat.parse("cyclops { service_id: \"S1\" pid: 42 gauges { value { long_value: 77 } } }", PCyclopsBatch.class))));
		assertEquals("S1", ((PMultiReportCyclopsBatchRequest) run.service.received("mrcb").get(0)).getSubRequests(0).getServiceId());
		assertTrue(statsd.awaitLines(2, 5000).contains("jvm.S1.cyclops_unknown:77|g"), statsd.awaitLines(2, 0).toString());

		PRequestKey key = TextFormat.parse("request_hash: 11 stack_hash: 12", PRequestKey.class);
		run.service.addRequestData(PRequestDataForPluto.newBuilder().setServiceId("S1").setRequestKey(key).setRequestId(3).build());
		run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_SERVICE_REQUESTS).setUpdateServiceRequests(PUpdateServiceRequests
				.newBuilder().setUpdateServiceRequestsRequest(PUpdateServiceRequestsRequest.newBuilder().setServiceId("S1").addUpdateServiceRequestsKeys(key))));
		for (int i = 0; i < 300 && run.service.received("mgrp").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(key, ((PMultiPlutoDataRequest) run.service.received("mgrp").get(0)).getSubRequests(0).getExtendedRequestKeys(0).getRequestKey());

		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_SYSTEM_INFO).setReportSystemInfo(
				PReportSystemInfoRequest.newBuilder().setSystemInfoReport(PSystemInfo.newBuilder())));
		run.host.send(StandInHost.request(PTandemNativeRequestType.REPORT_FACELESS_PROCESSES).setReportFacelessProcesses(
				PReportFacelessProcessesRequest.newBuilder().setProcessReport(PFacelessProcessReport.newBuilder())));
		run.host.send(StandInHost.request(PTandemNativeRequestType.INTERNAL_PERIODIC_STATS).setPeriodicStats(
				PInternalPeriodicStats.newBuilder().setNumOfThreads(9)));
		for (int i = 0; i < 100 && (run.service.received("rsi").isEmpty() || run.service.received("rfp").isEmpty()); i++) {
			Thread.sleep(100);
		}
		assertEquals("S1", ((PSystemInfo) run.service.received("rsi").get(0)).getServiceId());
		assertEquals(1, run.service.received("rfp").size());
		String log = Files.readString(run.home.resolve("log/service.log"));
		assertTrue(log.contains("Got agent stats for unsupported service id S9"), log);
	}
}
