package host;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.common.messages.SequenceProto.PSequenceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceResult;
import com.welbezo.common.messages.TandemProto.PAcquireSequenceRequest;
import com.welbezo.common.messages.TandemProto.PLogRequest;
import com.welbezo.common.messages.TandemProto.PLogRequestTarget;
import com.welbezo.common.messages.TandemProto.PRegisterAgentRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PTandemNativeResponse;
import com.welbezo.common.messages.TandemProto.PUpdateFacesRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The service started by the stand-in host in the host's order, with the credential the backend accepts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceStartTest {

	static HostRun run;
	static Path faces;

	@BeforeAll
	static void start() throws Exception {
		faces = Files.createTempFile("faces", ".txt");
		run = new HostRun(HostRun.TOKEN, endpoints -> endpoints.facesFile(faces));
	}

	@Test
	@Order(1)
	void bridgeHandsTheHostSettingsToTheService() {
		assertEquals(4321, ServiceConfigHelper.getHttpReadTimeout());
		assertTrue(ServiceConfigHelper.isVerboseLogging());
	}

	@Test
	@Order(2)
	void registrationSignsInAndTheAgentGetsAFace() throws Exception {
		PRegisterFacelessServiceResult result = run.host.registerResponse().getRegisterService().getResult();
		assertTrue(result.getAuthenticated());
		String main = result.getMainServiceId();

		PTandemNativeResponse agent = run.host.send(StandInHost.request(PTandemNativeRequestType.REGISTER_AGENT)
				.setRegisterAgent(PRegisterAgentRequest.newBuilder()));
		assertEquals(main, agent.getRegisterAgent().getResultFaceId());

		// An environment the backend's -faces file names after the registration is the new face.
		Files.writeString(faces, "staging\n");
		PTandemNativeResponse added = run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_FACES)
				.setUpdateFaces(PUpdateFacesRequest.newBuilder().setServicePid(ProcessHandle.current().pid())));
		assertEquals("staging", added.getUpdateFacesResponse().getAddedFaces(0).getFace().getServiceName());

		PTandemNativeResponse sequence = run.host.send(StandInHost.request(PTandemNativeRequestType.ACQUIRE_SEQUENCE)
				.setAcquireSequence(PAcquireSequenceRequest.newBuilder().setRequest(PSequenceRequest.newBuilder().setType("hits"))));
		assertEquals(1, sequence.getAcquireSequence().getResult().getValue());
		assertEquals("hits", ((PSequenceRequest) run.service.received("seq").get(0)).getType());
	}

	@Test
	@Order(3)
	void serviceLogIsWritten() throws Exception {
		run.host.send(StandInHost.request(PTandemNativeRequestType.LOG).setLog(PLogRequest.newBuilder()
				.setStr("line from the host").setPriority(2).setTarget(PLogRequestTarget.TARGET_SERVICE)));
		String log = Files.readString(run.home.resolve("log/service.log"));
		assertTrue(log.contains("Service registered (authenticated: true"), log);
		assertTrue(log.contains("[Native] line from the host"), log);
	}

	@Test
	@Order(4)
	void threadsStartWithRegistrationAndStopOnUninitialize() throws Exception {
		assertTrue(running("PMT"));
		assertTrue(running("HMT"));
		run.host.stop();
		for (int i = 0; i < 100 && (running("PMT") || running("HMT")); i++) {
			Thread.sleep(100);
		}
		assertFalse(running("PMT"));
		assertFalse(running("HMT"));
	}

	private static boolean running(String name) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains(name) && t.isAlive());
	}
}
