// Stand-in for the service's native (C++) host, which can't be had here. With the JNI library TakipiBridge
// (src/main/c) it drives the service the way the host does: it loads the library (b.BS.i()), gets the
// service's request class (b.BS.l()) and sends it serialized PTandemNativeRequests through SI.m, in the
// host's start order; it answers the Java side's requests (SBN.m -> javaRequest) from a properties file of
// the service's settings; the agents' requests come as lines of protobuf text, one PTandemNativeRequest
// per line (see HostLines), from a file or stdin. Each response is printed.
package host;

import com.google.protobuf.TextFormat;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.ProcessReportProto.PDaemonProcess;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.TandemProto.PLogInitRequest;
import com.welbezo.common.messages.TandemProto.POnTandemInitialLoadRequest;
import com.welbezo.common.messages.TandemProto.PRegisterServiceRequest;
import com.welbezo.common.messages.TandemProto.PServiceFacelessSettingsUpdated;
import com.welbezo.common.messages.TandemProto.PSetBridgeNativeInterfaceRequest;
import com.welbezo.common.messages.TandemProto.PSetServiceNameRequest;
import com.welbezo.common.messages.TandemProto.PTandemJavaRequest;
import com.welbezo.common.messages.TandemProto.PTandemJavaResponse;
import com.welbezo.common.messages.TandemProto.PTandemJavaResponseCode;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PTandemNativeResponse;
import com.welbezo.common.messages.TandemProto.PZeusInitialization;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StandInHost {

	/** Host settings in the same file as the service's; the service reads none of these names. */
	static final String SERVICE_NAME = "host.serviceName";
	static final String NATIVE_VERSION = "host.nativeVersion";
	static final String LOG_FILE = "host.logFile";
	static final String LOG_TO_CONSOLE = "host.logToConsole";
	static final String LOG_SIZE = "host.serviceLogSize";

	private static volatile StandInHost current;

	private final Properties settings;
	private final Method si;
	private final PrintStream out;
	/** The host's own work for the Java side (push messages, settings echo) runs here, off the caller's thread. */
	private final ExecutorService dispatch = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "host-dispatch");
		t.setDaemon(true);
		return t;
	});
	private final List<String> hostLog = new ArrayList<>();
	private PTandemNativeResponse registerResponse;
	/** The faceless settings the host holds: the last it handed to the service, with later pushes merged in. */
	private PServiceFacelessSettings facelessSettings = PServiceFacelessSettings.getDefaultInstance();

	private StandInHost(Properties settings, PrintStream out) throws ReflectiveOperationException {
		this.settings = settings;
		this.out = out;
		b.BS.i();
		Class<?> siClass = b.BS.l(settings.getProperty(NATIVE_VERSION, "4.30.0"), null);
		si = siClass.getMethod("m", byte[].class);
	}

	/**
	 * Loads the bridge and starts the service in the host's order, up to the settings of the registration
	 * reply. Agent requests can be sent afterwards; stop() ends the service.
	 */
	public static StandInHost start(Properties settings, PrintStream out) throws Exception {
		StandInHost host = new StandInHost(settings, out);
		current = host;
		host.send(request(PTandemNativeRequestType.SET_BRIDGE_NATIVE_INTERFACE)
				.setSetBridgeNativeInterface(PSetBridgeNativeInterfaceRequest.newBuilder().setNativeIntfPtr(1)));
		String home = System.getProperty("takipi.home");
		// The host makes the log folder; the service only creates the file in it.
		String logFile = settings.getProperty(LOG_FILE, Paths.get(home, "log", "service.log").toString());
		Files.createDirectories(Paths.get(logFile).toAbsolutePath().getParent());
		host.send(request(PTandemNativeRequestType.LOG_INIT).setLogInit(PLogInitRequest.newBuilder()
				.setFileName(logFile)
				.setAgentsFolder(Paths.get(home, "log", "agents").toString())
				.setToConsole(Boolean.parseBoolean(settings.getProperty(LOG_TO_CONSOLE, "false")))
				.setServicePid(ProcessHandle.current().pid())
				.setServiceLogSize(settings.getProperty(LOG_SIZE, "10MB"))
				.setMecLog(true)));
		host.send(request(PTandemNativeRequestType.ON_TANDEM_INITIAL_LOAD).setOnTandemInitialLoad(
				POnTandemInitialLoadRequest.newBuilder()
						.setNativeVersion(settings.getProperty(NATIVE_VERSION, "4.30.0"))
						.setHasSharedMemory(false)));
		host.send(request(PTandemNativeRequestType.SET_SERVICE_NAME).setSetServiceName(
				PSetServiceNameRequest.newBuilder().setServiceName(settings.getProperty(SERVICE_NAME, "stand-in-host"))));
		host.send(request(PTandemNativeRequestType.INIT_ZEUS_MANAGER).setZeusInitData(PZeusInitialization.newBuilder()));
		PTandemNativeResponse key = host.send(request(PTandemNativeRequestType.CHECK_SECRET_KEY));
		if (!key.getCheckSecretKey().getValid()) {
			host.log("no installation token or key under " + home + "; not registering");
			return host;
		}
		host.registerResponse = host.send(request(PTandemNativeRequestType.REGISTER_SERVICE).setRegisterService(
				PRegisterServiceRequest.newBuilder().setProcessReport(PFacelessProcessReport.newBuilder()
						.setDaemonProcess(PDaemonProcess.newBuilder().setPid(ProcessHandle.current().pid())))));
		if (host.registerResponse.getRegisterService().getResult().hasFacelessSettings()) {
			host.settingsUpdated(host.registerResponse.getRegisterService().getResult().getFacelessSettings());
		}
		return host;
	}

	public PTandemNativeResponse registerResponse() {
		return registerResponse;
	}

	public PTandemNativeResponse settingsUpdated(PServiceFacelessSettings facelessSettings) throws Exception {
		held(facelessSettings);
		return send(request(PTandemNativeRequestType.FACELESS_SETTINGS_UPDATED).setServiceFacelessSettingsUpdated(
				PServiceFacelessSettingsUpdated.newBuilder().setSettings(facelessSettings).setOnlyUpdateFaces(false)));
	}

	/** Sends one request to the service (SI.m) and prints its response. */
	public synchronized PTandemNativeResponse send(PTandemNativeRequest.Builder request) throws Exception {
		byte[] bytes;
		try {
			bytes = (byte[]) si.invoke(null, (Object) request.build().toByteArray());
		} catch (InvocationTargetException e) {
			log(request.getType() + " failed: " + e.getCause());
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		PTandemNativeResponse response = PTandemNativeResponse.parseFrom(bytes);
		out.println(request.getType() + " -> " + TextFormat.shortDebugString(response));
		return response;
	}

	/** UNINITIALIZE then ON_TANDEM_FINAL_UNLOAD, as the host does on stop. */
	public void stop() throws Exception {
		dispatch.shutdown();
		dispatch.awaitTermination(10, TimeUnit.SECONDS);
		send(request(PTandemNativeRequestType.UNINITIALIZE));
		send(request(PTandemNativeRequestType.ON_TANDEM_FINAL_UNLOAD));
	}

	static PTandemNativeRequest.Builder request(PTandemNativeRequestType type) {
		return PTandemNativeRequest.newBuilder().setType(type);
	}

	/** Called by the bridge library for each SBN.m: the Java side's request to the host. */
	public static byte[] javaRequest(byte[] requestBytes) {
		StandInHost host = current;
		PTandemJavaResponse.Builder response = PTandemJavaResponse.newBuilder().setCode(PTandemJavaResponseCode.TJR_ERROR);
		try {
			PTandemJavaRequest request = PTandemJavaRequest.parseFrom(requestBytes);
			if (host != null) {
				host.answer(request, response);
			}
		} catch (Exception e) {
			if (host != null) {
				host.log("Java request failed: " + e);
			}
		}
		return response.build().toByteArray();
	}

	private void answer(PTandemJavaRequest request, PTandemJavaResponse.Builder response) {
		switch (request.getType()) {
			case GET_PROPERTY:
				String value = settings.getProperty(request.getGetPropertyRequest().getProperty());
				if (value != null) {
					response.setCode(PTandemJavaResponseCode.TJR_SUCCESS).getGetPropertyResponseBuilder().setValue(value);
				}
				break;
			case HANDLE_PUSH_MESSAGE:
				for (PTandemNativeRequest.Builder r : PushRequests.of(request.getHandlePushMessage().getMessage(), this::merged, this::log)) {
					later(r);
				}
				response.setCode(PTandemJavaResponseCode.TJR_SUCCESS);
				break;
			case UPDATE_FACELESS_SETTINGS:
				// The host keeps the settings and hands them back to the service.
				later(request(PTandemNativeRequestType.FACELESS_SETTINGS_UPDATED).setServiceFacelessSettingsUpdated(
						PServiceFacelessSettingsUpdated.newBuilder().setSettings(held(request.getUpdateFacelessSettings()))));
				response.setCode(PTandemJavaResponseCode.TJR_SUCCESS);
				break;
			case BUILD_NATIVE_SERVICE_LOG:
				synchronized (hostLog) {
					response.setCode(PTandemJavaResponseCode.TJR_SUCCESS).getNativeServiceLogBuilder().addAllLogMessage(hostLog);
				}
				break;
			case AGENT_RESET_SNAPSHOT:
				// No agents are attached to this host: the request is shown, not forwarded.
				log("agent reset snapshot: " + TextFormat.shortDebugString(request.getAgentResetSnapshot()));
				response.setCode(PTandemJavaResponseCode.TJR_SUCCESS);
				break;
			default:
				// MULTI_ENCODE_TINY_KEYS, RUN_PROCESS_AS_ORIGINATOR_PID: not done by this host.
				log("not handled by the stand-in host: " + request.getType());
				break;
		}
	}

	private synchronized PServiceFacelessSettings held(PServiceFacelessSettings settings) {
		return facelessSettings = settings;
	}

	/**
	 * A pushed update merged into the settings held: what it names replaces the held value, a face merges into the held
	 * face of its id (or is added), so the settings it doesn't name stay.
	 */
	private synchronized PServiceFacelessSettings merged(PServiceFacelessSettings update) {
		PServiceFacelessSettings.Builder merged = facelessSettings.toBuilder().mergeFrom(update.toBuilder().clearFaces().build());
		for (PServiceFaceSettings face : update.getFacesList()) {
			int at = 0;
			while (at < merged.getFacesCount() && !merged.getFaces(at).getServiceId().equals(face.getServiceId())) {
				at++;
			}
			if (at < merged.getFacesCount()) {
				merged.setFaces(at, merged.getFaces(at).toBuilder().mergeFrom(face));
			} else {
				merged.addFaces(face);
			}
		}
		return held(merged.build());
	}

	private void later(PTandemNativeRequest.Builder request) {
		dispatch.execute(() -> {
			try {
				send(request);
			} catch (Exception e) {
				log(request.getType() + " failed: " + e);
			}
		});
	}

	void log(String line) {
		synchronized (hostLog) {
			hostLog.add(line);
		}
		out.println("host: " + line);
	}

	/**
	 * Usage: StandInHost SETTINGS.properties [REQUESTS.txt | -]. Starts the service, sends the request lines
	 * (stdin when "-" or absent), then stops it.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: StandInHost SETTINGS.properties [REQUESTS.txt | -]");
			System.exit(2);
		}
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		StandInHost host = start(settings, System.out);
		InputStream lines = args.length < 2 || "-".equals(args[1]) ? System.in : new FileInputStream(args[1]);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(lines, StandardCharsets.UTF_8))) {
			HostLines.run(reader, host);
		} catch (IOException e) {
			host.log("reading requests: " + e);
		}
		host.stop();
		System.exit(0);
	}
}
