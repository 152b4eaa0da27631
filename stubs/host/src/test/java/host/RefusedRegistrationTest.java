package host;

import com.welbezo.common.messages.TandemProto.PRegisterAgentRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PTandemNativeResponse;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The service started with a credential the backend does not know: it is refused and takes no agent. */
class RefusedRegistrationTest {

	@Test
	void wrongCredentialIsRefused() throws Exception {
		HostRun run = new HostRun("some-other-token");
		assertFalse(run.host.registerResponse().getRegisterService().getResult().getAuthenticated());
		PTandemNativeResponse agent = run.host.send(StandInHost.request(PTandemNativeRequestType.REGISTER_AGENT)
				.setRegisterAgent(PRegisterAgentRequest.newBuilder()));
		assertFalse(agent.getRegisterAgent().getSuccess());
		run.host.stop();
	}
}
