package host;

import com.welbezo.common.messages.AgentProto.PAddTinyKey;
import com.welbezo.common.messages.AgentProto.PInternalAddFlashHit;
import com.welbezo.common.messages.AgentProto.PInternalAddHit;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.KeyProto.PRawRequestKey;
import com.welbezo.common.messages.KeyProto.PRawRequestLocation;
import com.welbezo.common.messages.KeyProto.PRequestType;
import com.welbezo.common.messages.KeyProto.PSlimRequestLocation;
import com.welbezo.common.messages.ServicePushProto.PResetSnapshotRequest;
import com.welbezo.common.messages.ServicePushProto.PResetSnapshotsRequest;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.messages.TandemProto.PNotifyAgentDeath;
import com.welbezo.common.messages.TandemProto.PResetSnapshot;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Snapshots (J5): tiny keys and flash hits to the backend, hits read from the agents' .ahd files, dead agents, resets. */
class SnapshotsTest {

	private static final PRawRequestKey KEY = PRawRequestKey.newBuilder().setType(PRequestType.EXCEPTION)
			.setOrigLocation(PRawRequestLocation.newBuilder().setClassName("com/acme/Shop").setMethodName("buy")
					.setMethodDesc("()V").setInstructionIndex(3)).build();

	@Test
	void snapshotsOfAnAgent() throws Exception {
		// The backend's registration answer turns on the combined flash-hit/tiny-key request.
		HostRun run = new HostRun(HostRun.TOKEN, endpoints -> endpoints.setFacelessSettings(
				PServiceFacelessSettings.newBuilder().setSupportFlashHitAndTinyKey(true).build()));

		run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_TINY_KEY).setAddTinyKey(TandemProto.PAddTinyKeyRequest.newBuilder()
				.setRequest(PAddTinyKey.newBuilder().setServiceId("S1").setAgentPid(4242).setTinyKey(11).setRequestKey(KEY))));
		await(() -> !run.service.received("atk").isEmpty());
		assertEquals(11, ((ServiceServletProto.PAddTinyKeyRequest) run.service.received("atk").get(0)).getTinyKey());

		TandemProto.PAddFlashHitAndTinyKeyRequest.Builder combined = TandemProto.PAddFlashHitAndTinyKeyRequest.newBuilder().setServiceId("S1")
				.setFlashHit(PInternalAddFlashHit.newBuilder().setServiceId("S1").setAgentPid(4242).setMachineName("box1")
						.setRequestKey(KEY).setRequestLocationO(PSlimRequestLocation.newBuilder().setClassName("com.acme.Shop")
								.setMethodName("buy").setMethodDesc("()V")))
				.setTinyKey(PAddTinyKey.newBuilder().setServiceId("S1").setAgentPid(4242).setTinyKey(12).setRequestKey(KEY));
		run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_FLASH_HIT_AND_TINY_KEY).setAddFlashHitAndTinyKey(combined));
		await(() -> !run.service.received("afhtk").isEmpty());
		ServiceServletProto.PAddFlashHitAndTinyKeyRequest sent = (ServiceServletProto.PAddFlashHitAndTinyKeyRequest) run.service.received("afhtk").get(0);
		assertEquals(12, sent.getTinyKey().getTinyKey());
		assertEquals("box1", sent.getFlashHit().getAddFlashHitRequest(0).getMachineClientName().getName());
		// The original location travels encrypted with the face's key, never in plain text.
		assertFalse(sent.getFlashHit().getAddFlashHitRequest(0).getEncryptedORequestLocation().contains("com.acme.Shop"));

		// The agents' hits come as .ahd files; one of a service this installation has no face for stays where it is.
		Path ahd = run.home.resolve("RootHitsData/ahd");
		Files.createDirectories(ahd);
		Path foreign = ahd.resolve("foreign.ahd");
		Path own = ahd.resolve("own.ahd");
		Path hitData = run.home.resolve("hit.out");
		Files.write(hitData, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0});
		Files.write(foreign, hit("S9", hitData).toByteArray());
		Files.write(own, hit("S1", hitData).toByteArray());
		await(() -> !Files.exists(own));
		assertTrue(Files.exists(foreign));
		Files.delete(foreign);
		String log = Files.readString(run.home.resolve("log/service.log"));
		assertTrue(log.contains("Dropping snapshot from 4242 with unsupported service id S9 (foreign.ahd)"), log);
		assertTrue(log.contains("Preprocessing snapshot data buffer (20 bytes; agent PID: 4242)"), log);

		// A dead agent's log is kept under its .dead name.
		Path agents = run.home.resolve("log/agents");
		Files.writeString(agents.resolve("bugtale_agent.4242.log"), "agent log");
		run.host.send(StandInHost.request(PTandemNativeRequestType.AGENT_DEAD_NOTIFICATION)
				.setNotifyAgentDeath(PNotifyAgentDeath.newBuilder().setAgentKey("4242").setAgentPid(4242)));
		assertEquals("agent log", Files.readString(agents.resolve("bugtale_agent.4242.dead"), StandardCharsets.UTF_8));

		// A reset for a face this installation doesn't have is skipped; the host is told which agents to reset.
		run.host.send(StandInHost.request(PTandemNativeRequestType.RESET_SNAPSHOTS_REQUEST).setResetSnapshot(
				PResetSnapshot.newBuilder().setResetSnapshotsRequest(PResetSnapshotsRequest.newBuilder()
						.addResetSnapshotRequests(PResetSnapshotRequest.newBuilder().setServiceId("S9").setLogicalHash(5)))));
		assertTrue(run.output.toString(StandardCharsets.UTF_8).contains("host: agent reset snapshot"));
		assertTrue(Files.readString(run.home.resolve("log/service.log")).contains("Cannot reset agent snapshot for missing face S9"));
		run.host.stop();
	}

	private static PInternalAddHit hit(String serviceId, Path data) {
		return PInternalAddHit.newBuilder().setApplicationKey(PApplicationKey.newBuilder().setServiceId(serviceId).setClasspathId("cp1"))
				.setAgent("4242").setFilePath(data.toString()).setTinyKey(7).setRequestKey(KEY).build();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
