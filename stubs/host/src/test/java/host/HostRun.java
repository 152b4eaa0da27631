package host;

import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.stubs.backend.BackendStandIn;
import com.welbezo.stubs.backend.ServiceEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

/** Test fixture: the backend stand-in on a free port and the service started under the stand-in host against it. */
final class HostRun {

	static final String TOKEN = "token-of-this-installation";

	final BackendStandIn backend;
	final ServiceEndpoints service;
	final Path home;
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	final StandInHost host;

	/** installationToken: what the service finds in its installation.token; the backend accepts only TOKEN. */
	HostRun(String installationToken) throws Exception {
		this(installationToken, PServiceFaceSettings.getDefaultInstance(), new Properties());
	}

	/**
	 * faceSettings: what the backend hands every face (StatsD address, patterns, ...); hostSettings: more of the
	 * host's settings that the service reads (GET_PROPERTY).
	 */
	HostRun(String installationToken, PServiceFaceSettings faceSettings, Properties hostSettings) throws Exception {
		home = Files.createTempDirectory("takipi-home");
		Files.writeString(home.resolve("installation.token"), installationToken);
		backend = new BackendStandIn(0, Set.of(), Files.createTempDirectory("backend-store"));
		service = new ServiceEndpoints(backend, TOKEN);
		service.faceSettings(faceSettings);
		backend.start();
		System.setProperty("takipi.home", home.toString());
		System.setProperty("takipi.base.url", backend.baseUrl());
		System.setProperty("takipi.s3.connection.test.url", backend.baseUrl() + "storage/ConnectionTest");
		Properties settings = new Properties();
		settings.putAll(hostSettings);
		settings.setProperty("httpReadTimeout", "4321");
		settings.setProperty("verboseLogging", "true");
		settings.setProperty(StandInHost.LOG_FILE, home.resolve("log/service.log").toString());
		host = StandInHost.start(settings, new PrintStream(output, true, StandardCharsets.UTF_8));
	}
}
