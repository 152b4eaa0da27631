package host;

import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.common.messages.AgentProto.PClasspathsOnline;
import com.welbezo.common.messages.AgentProto.PInternalUpdateClasspathResult;
import com.welbezo.common.messages.AgentProto.PSlimInternalUpdateClasspathRequest;
import com.welbezo.common.messages.ServiceProto.PJarsUploadedRequest;
import com.welbezo.common.messages.ServiceProto.PUpdateClasspathRequest;
import com.welbezo.common.messages.TandemProto.PLoadClasspathDatasRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUpdateClasspathRequest.Builder;
import com.welbezo.common.messages.TandemProto.PUpdateClasspathResponse;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Module sync: the agent's classes reach the backend as one entity (ucp), the classpath is written, its jar uploaded. */
class ClasspathsTest {

	@Test
	void moduleSyncWritesTheClasspathAndUploadsItsJar() throws Exception {
		HostRun run = new HostRun(HostRun.TOKEN);
		String main = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		new AgentClasses(run.home, "Alpha", "Beta", "Gamma").load(run.host, 4242, main);

		// The second request names a face the service doesn't have: it is left out of the answer.
		Builder request = com.welbezo.common.messages.TandemProto.PUpdateClasspathRequest.newBuilder()
				.addRequests(PSlimInternalUpdateClasspathRequest.newBuilder().setServiceId(main))
				.addRequests(PSlimInternalUpdateClasspathRequest.newBuilder().setServiceId("no-such-face"));
		PUpdateClasspathResponse response = run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_CLASSPATH)
				.setUpdateClasspath(request)).getUpdateClasspath();
		assertEquals(1, response.getResultsCount());
		PInternalUpdateClasspathResult result = response.getResults(0);
		assertEquals(main, result.getServiceId());
		String classpath = result.getAppKey().getClasspathId();

		PUpdateClasspathRequest ucp = (PUpdateClasspathRequest) run.service.received("ucp").get(0);
		assertEquals(1, ucp.getJarsChecksumsCount());
		assertTrue(new File(ClasspathsManager.getClasspathFolder(), classpath + ".proto.data").isFile());

		// The jar is uploaded about 5 s later by the uploader thread, then reported (ju).
		for (int i = 0; i < 200 && run.service.received("ju").isEmpty(); i++) {
			Thread.sleep(100);
		}
		PJarsUploadedRequest uploaded = (PJarsUploadedRequest) run.service.received("ju").get(0);
		assertEquals(classpath, uploaded.getClasspath());
		String jarKey = uploaded.getNewJars(0);
		assertTrue(new File(ClasspathsManager.getEntitiesFolder(), jarKey + ".proto.data").isFile());
		try (Stream<Path> stored = Files.walk(run.backend.store().resolve("jars"))) {
			assertTrue(stored.anyMatch(p -> p.getFileName().toString().startsWith(jarKey) && p.toFile().length() > 0));
		}

		// Loading classpaths back by id: an id that was never written is skipped.
		run.host.send(StandInHost.request(PTandemNativeRequestType.LOAD_CLASSPATH_DATAS).setLoadClasspathDatas(
				PLoadClasspathDatasRequest.newBuilder().setClasspaths(PClasspathsOnline.newBuilder()
						.addClasspathKeys(classpath).addClasspathKeys("C999999"))));
		assertTrue(ClasspathsManager.getInstance().getAvailableClasspathIds().contains(classpath));
		assertFalse(ClasspathsManager.getInstance().getAvailableClasspathIds().contains("C999999"));
		run.host.stop();
	}
}
