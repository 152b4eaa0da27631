package host;

import com.welbezo.stubs.backend.BackendStandIn;
import com.welbezo.stubs.backend.ServiceEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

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
		this(installationToken, endpoints -> { }, new Properties());
	}

	/** setup: what the backend stand-in hands out (settings, storage) before the service registers. */
	HostRun(String installationToken, Consumer<ServiceEndpoints> setup) throws Exception {
		this(installationToken, setup, new Properties());
	}

	/** hostSettings: more of the host's settings that the service reads (GET_PROPERTY). */
	HostRun(String installationToken, Consumer<ServiceEndpoints> setup, Properties hostSettings) throws Exception {
		this("installation.token", installationToken, Set.of(), setup, hostSettings);
	}

	/** credentialFile: installation.token or installation.key, holding credential; services: the id#pass the backend knows. */
	HostRun(String credentialFile, String credential, Set<String> services, Consumer<ServiceEndpoints> setup, Properties hostSettings)
			throws Exception {
		home = Files.createTempDirectory("takipi-home");
		Files.writeString(home.resolve(credentialFile), credential);
		backend = new BackendStandIn(0, services, Files.createTempDirectory("backend-store"));
		service = new ServiceEndpoints(backend, TOKEN);
		setup.accept(service);
		backend.start();
		System.setProperty("takipi.home", home.toString());
		// The service works in its home folder, as the README start does (cd $H): no two test classes share one.
		System.setProperty("user.dir", home.toString());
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
