package host;

import com.welbezo.bugtale.service.zeus.checksum.ZeusChecksumer;
import com.welbezo.common.messages.AgentProto.PAgentApplications;
import com.welbezo.common.messages.AgentProto.PSlimInternalUpdateClasspathRequest;
import com.welbezo.common.messages.AppProto.PCodeSettings;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorOutputBytes;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorOutputList;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.ServiceProto.PTailorRequest;
import com.welbezo.common.messages.ServiceProto.PTailorRequestType;
import com.welbezo.common.messages.ServiceProto.PUpdateRunningApplications;
import com.welbezo.common.messages.ServiceServletProto.PUnsanitizedBytecodeEnrichmentRequest;
import com.welbezo.common.messages.TailorProto.PTailorClassedPostProcessingOutput;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUpdateClasspathRequest;
import com.welbezo.common.messages.TandemProto.PUpdateRunningApplicationsRequest;
import com.welbezo.common.util.hash.UniversalHasher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Running applications (ura) and the tailor requests of the backend's reply: a CLASSES request is postprocessed
 * from the class store, reported (clp) and, with enrichment on, its unsanitized bytecode sent (ube).
 */
class RunningApplicationsTest {

	@Test
	void tailorRequestsOfTheReplyAreProcessedAndReported() throws Exception {
		HostRun run = new HostRun(HostRun.TOKEN);
		String main = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		run.host.settingsUpdated(PServiceFacelessSettings.newBuilder().addFaces(PServiceFaceSettings.newBuilder()
				.setServiceId(main).setCodeSettings(PCodeSettings.newBuilder().setUnsanitizedBytecodeEnrichment(true))).build());
		AgentClasses agent = new AgentClasses(run.home, "Alpha");
		agent.load(run.host, 4343, main);
		PApplicationKey appKey = run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_CLASSPATH).setUpdateClasspath(
				PUpdateClasspathRequest.newBuilder().addRequests(PSlimInternalUpdateClasspathRequest.newBuilder().setServiceId(main))))
				.getUpdateClasspath().getResults(0).getAppKey();

		String name = agent.pkg + "/Alpha";
		String sanitized = UniversalHasher.toSymbol(agent.pkg) + "/" + UniversalHasher.toSymbol("Alpha");
		String checksum = ZeusChecksumer.checksum(name, agent.classes.get(name));
		run.service.tailor(classes(appKey, "good", sanitized, checksum));
		// A class name as the agent knows it, not sanitized: the request fails and is reported on the next update.
		run.service.tailor(classes(appKey, "plain-name", name, checksum));
		PUpdateRunningApplicationsRequest apps = PUpdateRunningApplicationsRequest.newBuilder().addApps(PAgentApplications.newBuilder()
				.setServiceId(main).addKeys(appKey).addMachineName("machine-1").addAgentName("agent-1")).build();
		run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_RUNNING_APPLICATIONS).setUpdateRunningApplications(apps));
		run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_RUNNING_APPLICATIONS).setUpdateRunningApplications(apps));

		PUpdateRunningApplications first = (PUpdateRunningApplications) run.service.received("ura").get(0);
		assertEquals(appKey, first.getKeys().getKeys(0));
		assertTrue(first.getAvailableClasspathsList().contains(appKey.getClasspathId()));
		assertEquals("machine-1", first.getMachinesClientName(0).getName());
		PTailorClassedPostProcessingOutput processed = (PTailorClassedPostProcessingOutput) run.service.received("clp").get(0);
		assertEquals("good", processed.getRequestChecksum());
		assertEquals(checksum, processed.getProcessedClasses(0).getClassChecksum());
		PUnsanitizedBytecodeEnrichmentRequest enrichment = (PUnsanitizedBytecodeEnrichmentRequest) run.service.received("ube").get(0);
		assertEquals(name, enrichment.getEnrichmentInfos(0).getClassName());
		assertEquals(1, run.service.received("clp").size());
		PUpdateRunningApplications second = (PUpdateRunningApplications) run.service.received("ura").get(1);
		assertEquals("plain-name", second.getRequestFailures(0).getRequestChecksum());
		run.host.stop();
	}

	private static PTailorRequest classes(PApplicationKey appKey, String requestChecksum, String className, String checksum) {
		PBytecodePreprocessorClassOutput output = PBytecodePreprocessorClassOutput.newBuilder()
				.setClassName(className).setClassChecksum(checksum).build();
		PBytecodePreprocessorOutputList content = PBytecodePreprocessorOutputList.newBuilder().addOutputBytes(
				PBytecodePreprocessorOutputBytes.newBuilder().setClassName(className).setOriginalChecksum(checksum)
						.setJarName("J1").setClassOutput(output.toByteString())).build();
		return PTailorRequest.newBuilder().setAppKey(appKey).setRequestChecksum(requestChecksum).setType(PTailorRequestType.CLASSES)
				.setContent(content.toByteString()).build();
	}
}
