package host;

import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.SettingsManager;
import com.welbezo.common.messages.AppProto.PCodeSettings;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.ServicePushProto.PServiceMessagePayload;
import com.welbezo.common.messages.ServicePushProto.PServicePushMessage;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A message the backend pushes reaches the host as HANDLE_PUSH_MESSAGE and comes back as the matching request (here
 * new settings: FACELESS_SETTINGS_UPDATED, merged into the settings the host holds), on the push stream and, with the
 * stream down, on the service's poll.
 */
class PushRoundTripTest {

	private static final String SETTINGS_UPDATED = "FACELESS_SETTINGS_UPDATED -> ";

	@Test
	void pushedSettingsComeBackFromTheHost() throws Exception {
		HostRun run = new HostRun(HostRun.TOKEN);
		String main = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		assertEquals(1, count(run, SETTINGS_UPDATED));

		// For a face the service doesn't have: dropped, the host gets nothing.
		run.service.push(uploadBytecode("no-such-face", true));
		run.service.push(uploadBytecode(main, true));
		waitFor(() -> uploadsBytecode(main));
		assertEquals(2, count(run, SETTINGS_UPDATED), run.output.toString(StandardCharsets.UTF_8));
		// The push names one face: the work-folder limit of the registration's settings stays.
		assertEquals(512L << 20, SettingsManager.getInstance().getSettings().getMaxHitDataWorkDirSize());

		// With the stream down the service polls; the next message comes that way.
		run.service.pushStreamDown(true);
		waitFor(() -> !run.service.received("mpl").isEmpty() || !run.service.received("pl").isEmpty());
		run.service.push(uploadBytecode(main, false));
		waitFor(() -> !uploadsBytecode(main));
		run.host.stop();
	}

	private static boolean uploadsBytecode(String serviceId) {
		return ServiceManager.getInstance().getFace(serviceId).getCodeSettings().getUploadUnsanitizedBytecode();
	}

	private static PServicePushMessage uploadBytecode(String serviceId, boolean upload) {
		return PServicePushMessage.newBuilder().setServiceId(serviceId).setPayload(PServiceMessagePayload.newBuilder()
				.setUpdateFacelessSettings(PServiceFacelessSettings.newBuilder().addFaces(PServiceFaceSettings.newBuilder()
						.setServiceId(serviceId).setCodeSettings(PCodeSettings.newBuilder().setUploadUnsanitizedBytecode(upload))))).build();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int count(HostRun run, String text) {
		String output = run.output.toString(StandardCharsets.UTF_8);
		int n = 0;
		for (int at = output.indexOf(text); at >= 0; at = output.indexOf(text, at + 1)) {
			n++;
		}
		return n;
	}
}
