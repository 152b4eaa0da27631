// Stand-in for the backend's servlets that the service (001_com) calls under service/: registration (rfs with an
// installation token, rs with a service id and password), session check (ssn), face refresh (rfa), sequences
// (seq), the push stream (p) and its poll (mpl/pl), log lines (ltb), the reports it only hands in (rfp, rp,
// rsi, cp, ju, clp, ube), module sync (ucp) with upload URLs (gru) at its own jar storage (standin/jars/), and
// running applications (ura), whose reply hands out the tailor requests queued with tailor() or POST /standin/tailor.
// pushStreamDown() or POST /standin/push-stream ("down"/"up") takes the push stream away, so pushes go out on the
// service's poll instead. Event data for metrics (mgrp/grp) comes from what addRequestData or the -requestData file gave
// it, new environments from the -faces file; bsu signs upload
// URLs at its upload/ storage; msst, sst, mrcb, rcb, rf, cpdtr, pdtr are kept; face settings come from faceSettings().
// Bodies are protobuf. Registration is a plain sign-in: the one installation token the stand-in is
// started with (and the id#pass lines it knows) is accepted, anything else is refused; a refused
// registration has authenticated=false and no session. Every request is kept and can be read back
// (received(), or GET /standin/received/<code>); pushes are queued with push() or POST /standin/push (a
// PServicePushMessage in protobuf text format). They are added to a BackendStandIn, so the tools' paths stay.
// The source jobs' posts are kept too: source code (sc), source repository (sr), enrichment (ube), an agent's
// repository credentials (sac).
package com.welbezo.stubs.backend;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.DaemonTasksProto.PCanPerformDaemonTaskResponse;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskResponses;
import com.welbezo.common.messages.PlutoProto.PExtendedRequestKey;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.ProcessReportProto.PProcessReport;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.SequenceProto.PSequence;
import com.welbezo.common.messages.SequenceProto.PSequenceRequest;
import com.welbezo.common.messages.ServiceProto.PAddHitRequestBatch;
import com.welbezo.common.messages.ServiceProto.PDaemonReflectiveInfo;
import com.welbezo.common.messages.ServiceProto.PFullFaceData;
import com.welbezo.common.messages.ServiceProto.PRegisteredFace;
import com.welbezo.common.messages.ServiceProto.PSystemInfo;
import com.welbezo.common.messages.ServiceProto.PClasspath;
import com.welbezo.common.messages.ServiceProto.PJar;
import com.welbezo.common.messages.ServiceProto.PJarsUploadedRequest;
import com.welbezo.common.messages.ServiceProto.PTailorRequest;
import com.welbezo.common.messages.ServiceProto.PUpdateClasspathRequest;
import com.welbezo.common.messages.ServiceProto.PUpdateClasspathResult;
import com.welbezo.common.messages.ServiceProto.PUpdateRunningApplications;
import com.welbezo.common.messages.ServiceProto.PUpdateRunningApplicationsResponse;
import com.welbezo.common.messages.ServiceServletProto.PGetResourceUrlRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetResourceUrlResponse;
import com.welbezo.common.messages.ServiceServletProto.PResourceUrl;
import com.welbezo.common.messages.ServiceServletProto.PUnsanitizedBytecodeEnrichmentRequest;
import com.welbezo.common.messages.TailorProto.PTailorClassedPostProcessingOutput;
import com.welbezo.common.messages.ServicePushProto.PPollMessageServiceView;
import com.welbezo.common.messages.ServicePushProto.PPushMessagePayloadServiceView;
import com.welbezo.common.messages.ServicePushProto.PPushMessageServiceView;
import com.welbezo.common.messages.ServicePushProto.PServicePushMessage;
import com.welbezo.common.messages.ServiceServletProto.PAddFlashHitAndTinyKeyRequest;
import com.welbezo.common.messages.ServiceServletProto.PAddFlashHitRequestBatch;
import com.welbezo.common.messages.ServiceServletProto.PAddTinyKeyRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetLinkForHitRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetLinkForHitResult;
import com.welbezo.common.messages.ServiceServletProto.PGetCredentialsRequest;
import com.welbezo.common.messages.ServiceServletProto.PAgentFatalityReport;
import com.welbezo.common.messages.ServiceServletProto.PBatchSignedUrlRequest;
import com.welbezo.common.messages.ServiceServletProto.PBatchSignedUrlResult;
import com.welbezo.common.messages.ServiceServletProto.PGetRequestDataForPlutoRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetRequestDataForPlutoResponse;
import com.welbezo.common.messages.ServiceServletProto.PLogToBackendRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataResponse;
import com.welbezo.common.messages.ServiceServletProto.PMultiReportCyclopsBatchRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsRequest;
import com.welbezo.common.messages.ServiceServletProto.PRefreshFacesRequest;
import com.welbezo.common.messages.ServiceServletProto.PRefreshFacesResponse;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceResult;
import com.welbezo.common.messages.ServiceServletProto.PRegisterServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterServiceResult;
import com.welbezo.common.messages.ServiceServletProto.PReportCyclopsBatchRequest;
import com.welbezo.common.messages.ServiceServletProto.PServiceFailureStatus;
import com.welbezo.common.messages.ServiceServletProto.PServicePollRequest;
import com.welbezo.common.messages.ServiceServletProto.PServicePollResponse;
import com.welbezo.common.messages.StorageProto.PHybridStorageSettings;
import com.welbezo.common.messages.StorageProto.PStorageSettings;
import com.welbezo.common.messages.StorageProto.PStorageType;
import com.welbezo.common.messages.ServiceServletProto.PSourceCodeResponse;
import com.welbezo.common.messages.ServiceServletProto.PSourceRepositoryResponse;
import com.welbezo.common.messages.ServiceServletProto.PSignedUrlRequest;
import com.welbezo.common.messages.StatsProto.PServiceStats;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ServiceEndpoints {

	static final int FAILURE_BAD_CREDENTIALS = 1;
	private static final String SESSION_COOKIE = "JSESSIONID=";

	private final BackendStandIn backend;
	private final String token;
	/** The backend's secret for the jars' demolished class checksums, handed to the service at registration. */
	private final String jarNonce = java.util.UUID.randomUUID().toString();
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong counter = new AtomicLong();
	/** The token's environments (faces), in the order they were made; the first is the main one. */
	private final List<Face> faces = new CopyOnWriteArrayList<>();
	/** session id -> ids of the faces handed to that session so far. */
	private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
	private final Map<String, List<Message>> received = new ConcurrentHashMap<>();
	private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();
	private final LinkedBlockingDeque<PPushMessageServiceView> pushes = new LinkedBlockingDeque<>();
	private volatile boolean stopped;
	/** What every face's settings carry in the registration and rfa answers (the face's id is set on each). */
	private volatile PServiceFaceSettings faceSettings = PServiceFaceSettings.getDefaultInstance();
	/** Request data of the events the stand-in knows, by service id, handed out by mgrp for the keys asked. */
	private final Map<String, List<PRequestDataForPluto>> requestDatas = new ConcurrentHashMap<>();
	/** Counts close-push requests (cp): a push stream ends at the next one after it opened. */
	private final AtomicLong pushCloses = new AtomicLong();
	/** Session cookie -> how many push streams it opened: an older one of the same session ends, freeing its thread. */
	private final Map<String, Long> pushStreams = new ConcurrentHashMap<>();
	/** Settings handed out with the faces at registration: the work-folder limits, and what the run sets. */
	private volatile PServiceFacelessSettings facelessSettings = PServiceFacelessSettings.newBuilder()
			.setMaxHitDataWorkDirSize(512L << 20).setMaxHitDataFileSize(16L << 20).setMaxAgentsLogDirSize(256L << 20).build();
	/** Storage settings of every face; null: none given (the service's default, hosted). */
	private volatile PStorageSettings storage;
	/** Jar checksum -> key, and the services each jar was reported by; classpath checksum -> key. */
	private final Map<String, String> jarKeys = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> jarServices = new ConcurrentHashMap<>();
	private final Map<String, String> classpathKeys = new ConcurrentHashMap<>();
	private final LinkedBlockingDeque<PTailorRequest> tailorRequests = new LinkedBlockingDeque<>();
	/** While set, the push stream (p) is unavailable (503), so the service falls back to polling (mpl/pl). */
	private volatile boolean pushStreamDown;
	/** Files read at each use: environment names, one a line (facesFile); PRequestDataForPluto texts, one a line. */
	private volatile Path facesFile;
	private volatile Path requestDataFile;

	private static final class Face {
		final String id;
		final String name;
		final String fullKey;

		Face(String id, String name, String fullKey) {
			this.id = id;
			this.name = name;
			this.fullKey = fullKey;
		}
	}

	/** token: the installation token the service signs in with (null: none is accepted). */
	public ServiceEndpoints(BackendStandIn backend, String token) {
		this.backend = backend;
		this.token = token;
		if (token != null) {
			addEnvironment("main");
		}
		backend.handle("/service/rfs", this::registerFaceless);
		backend.handle("/service/rs", this::registerLegacy);
		backend.handle("/service/ssn", e -> BackendStandIn.respond(e, session(e) != null ? 200 : 401, session(e) != null ? "ok" : ""));
		backend.handle("/service/rfa", this::refreshFaces);
		backend.handle("/service/seq", this::sequence);
		backend.handle("/service/p", this::pushStream);
		backend.handle("/service/mpl", this::poll);
		backend.handle("/service/pl", this::poll);
		backend.handle("/service/ltb", e -> keep(e, "ltb", PLogToBackendRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/rfp", e -> keep(e, "rfp", PFacelessProcessReport.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/rp", e -> keep(e, "rp", PProcessReport.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/rsi", e -> keep(e, "rsi", PSystemInfo.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/lh", this::linkForHit);
		backend.handle("/service/ah", e -> keep(e, "ah", PAddHitRequestBatch.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/afh", e -> keep(e, "afh", PAddFlashHitRequestBatch.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/atk", e -> keep(e, "atk", PAddTinyKeyRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/afhtk", e -> keep(e, "afhtk", PAddFlashHitAndTinyKeyRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/sc", e -> keep(e, "sc", PSourceCodeResponse.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/sr", e -> keep(e, "sr", PSourceRepositoryResponse.parseFrom(BackendStandIn.readBody(e)), true));
		// No SCM token is kept here: the empty answer leaves the agent's repository its own credentials.
		backend.handle("/service/sac", e -> keep(e, "sac", PGetCredentialsRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/ube", e -> keep(e, "ube", PUnsanitizedBytecodeEnrichmentRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/msst", e -> keep(e, "msst", PMultiStatsRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/sst", e -> keep(e, "sst", PServiceStats.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/mrcb", e -> keep(e, "mrcb", PMultiReportCyclopsBatchRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/rcb", e -> keep(e, "rcb", PReportCyclopsBatchRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/mgrp", e -> requestDatas(e, true));
		backend.handle("/service/grp", e -> requestDatas(e, false));
		backend.handle("/service/bsu", this::signUrls);
		backend.handle("/service/rf", e -> keep(e, "rf", PAgentFatalityReport.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/cpdtr", e -> keep(e, "cpdtr", PCanPerformDaemonTaskResponse.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/pdtr", e -> keep(e, "pdtr", PPerformDaemonTaskResponses.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/cp", e -> {
			pushCloses.incrementAndGet();
			BackendStandIn.respond(e, 200, "");
		});
		backend.handle("/storage/ConnectionTest", e -> BackendStandIn.respond(e, 200, "ok"));
		backend.handle("/standin/received/", this::readBack);
		backend.handle("/service/ucp", this::updateClasspath);
		backend.handle("/service/gru", this::resourceUrls);
		backend.handle("/standin/jars/", this::jarStorage);
		backend.handle("/service/ju", e -> keep(e, "ju", PJarsUploadedRequest.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/service/ura", this::runningApplications);
		backend.handle("/service/clp", e -> keep(e, "clp", PTailorClassedPostProcessingOutput.parseFrom(BackendStandIn.readBody(e)), true));
		backend.handle("/standin/push-stream", e -> {
			pushStreamDown(new String(BackendStandIn.readBody(e), StandardCharsets.UTF_8).trim().equals("down"));
			BackendStandIn.respond(e, 200, (pushStreamDown ? "down" : "up") + "\n");
		});
		backend.handle("/standin/tailor", e -> {
			PTailorRequest.Builder request = PTailorRequest.newBuilder();
			TextFormat.merge(new String(BackendStandIn.readBody(e), StandardCharsets.UTF_8), request);
			tailor(request.build());
			BackendStandIn.respond(e, 200, "queued\n");
		});
		backend.handle("/standin/push", e -> {
			PServicePushMessage.Builder message = PServicePushMessage.newBuilder();
			TextFormat.merge(new String(BackendStandIn.readBody(e), StandardCharsets.UTF_8), message);
			BackendStandIn.respond(e, 200, push(message.build()) + "\n");
		});
	}

	/**
	 * A new environment of the token's account, with its own key as the backend issues it: service id,
	 * password, private key and the four hex digits of MD5 over the three that the service checks.
	 */
	public String addEnvironment(String name) {
		String id = "S" + (faces.size() + 1);
		String key = id + "#" + randomHex(8) + "#" + randomHex(16);
		faces.add(new Face(id, name, key + "#" + md5(key).substring(0, 4)));
		return id;
	}

	/** Queues a push message for the service; it goes out on the push stream or the next poll. Returns its id. */
	public String push(PServicePushMessage message) {
		String id = "push-" + counter.incrementAndGet();
		pushes.add(PPushMessageServiceView.newBuilder().setId(id)
				.setPayload(PPushMessagePayloadServiceView.newBuilder().setServicePushMessage(message)).build());
		return id;
	}

	/** Merged into the faceless settings the next registrations hand out with the faces. */
	public void setFacelessSettings(PServiceFacelessSettings settings) {
		facelessSettings = facelessSettings.toBuilder().mergeFrom(settings).build();
	}

	/** The faces handed out from now on keep their data on the hybrid storage server at hostname. */
	public void useHybridStorage(String hostname) {
		storage = PStorageSettings.newBuilder().setStorageType(PStorageType.STORAGE_TYPE_HYBRID)
				.setHybridStorageSettings(PHybridStorageSettings.newBuilder().setStorageHostname(hostname)).build();
	}

	/** Takes the push stream down (the open one ends, new ones get 503) or back up. */
	public void pushStreamDown(boolean down) {
		pushStreamDown = down;
	}

	/** Queues a tailor request for the next running-applications reply (ura). */
	public void tailor(PTailorRequest request) {
		tailorRequests.add(request);
	}

	/** The settings every face gets from now on (StatsD address, Pluto patterns, storage, ...). */
	public void faceSettings(PServiceFaceSettings settings) {
		faceSettings = settings;
	}

	/** Names in file (one a line) that no environment has yet become environments at the next registration or rfa. */
	public void facesFile(Path file) {
		facesFile = file;
	}

	/** Request data in file (PRequestDataForPluto text, one a line, read at each mgrp/grp) is held as addRequestData's. */
	public void requestDataFile(Path file) {
		requestDataFile = file;
	}

	/** Request data of an event of service serviceId, as the backend keeps it; mgrp answers it when its key is asked. */
	public void addRequestData(PRequestDataForPluto data) {
		requestDatas.computeIfAbsent(data.getServiceId(), k -> new CopyOnWriteArrayList<>()).add(data);
	}

	/** The requests received at service/<code>, decoded, in arrival order. */
	public List<Message> received(String code) {
		return new ArrayList<>(received.getOrDefault(code, List.of()));
	}

	public void stop() {
		stopped = true;
		backend.stop();
	}

	/**
	 * The options of BackendStandIn.main and -token TOKEN: the backend stand-in with the service's endpoints.
	 * Runs until the process is stopped.
	 */
	public static void main(String[] args) throws IOException {
		List<String> rest = new ArrayList<>(List.of(args));
		int at = rest.indexOf("-token");
		String token = at >= 0 && at + 1 < rest.size() ? rest.get(at + 1) : null;
		if (token != null) {
			rest.subList(at, at + 2).clear();
		}
		String hybrid = take(rest, "-hybrid-storage");
		String settings = take(rest, "-settings");
		String settingsFile = take(rest, "-faceSettings");
		String facesFile = take(rest, "-faces");
		String requestDataFile = take(rest, "-requestData");
		BackendStandIn backend = BackendStandIn.create(rest.toArray(new String[0]), " [-token TOKEN] [-hybrid-storage HOST:PORT]"
				+ " [-settings PServiceFacelessSettings-text] [-faceSettings FILE] [-faces FILE] [-requestData FILE]");
		ServiceEndpoints endpoints = new ServiceEndpoints(backend, token);
		if (facesFile != null) {
			endpoints.facesFile(Path.of(facesFile));
		}
		if (requestDataFile != null) {
			endpoints.requestDataFile(Path.of(requestDataFile));
		}
		if (hybrid != null) {
			endpoints.useHybridStorage(hybrid);
		}
		if (settings != null) {
			PServiceFacelessSettings.Builder parsed = PServiceFacelessSettings.newBuilder();
			TextFormat.merge(settings, parsed);
			endpoints.setFacelessSettings(parsed.build());
		}
		if (settingsFile != null) {
			PServiceFaceSettings.Builder face = PServiceFaceSettings.newBuilder();
			TextFormat.merge(Files.readString(Path.of(settingsFile)), face);
			endpoints.faceSettings(face.build());
		}
		backend.start();
	}

	/** The value after option name in args, both taken out; null when absent. */
	private static String take(List<String> args, String name) {
		int at = args.indexOf(name);
		if (at < 0 || at + 1 >= args.size()) {
			return null;
		}
		String value = args.get(at + 1);
		args.subList(at, at + 2).clear();
		return value;
	}

	private void registerFaceless(HttpExchange exchange) throws IOException {
		PRegisterFacelessServiceRequest request = PRegisterFacelessServiceRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent("rfs", k -> new CopyOnWriteArrayList<>()).add(request);
		PRegisterFacelessServiceResult.Builder result = PRegisterFacelessServiceResult.newBuilder();
		if (token == null || !token.equals(request.getToken())) {
			System.out.println("service/rfs refused");
			result.setAuthenticated(false).setInitialized(false).setFailureStatus(refused());
		} else {
			readFaces();
			String sessionId = newSession();
			PServiceFacelessSettings.Builder settings = facelessSettings.toBuilder();
			for (Face face : faces) {
				result.addFaces(registered(face));
				settings.addFaces(faceSettings(face));
				sessions.get(sessionId).add(face.id);
			}
			result.setAuthenticated(true).setInitialized(true).setSessionId(sessionId).setMainServiceId(faces.get(0).id)
					.setReflectiveInfo(reflective(exchange)).setBackendJarNonce(jarNonce).setFacelessSettings(settings);
			System.out.println("service/rfs accepted: " + faces.size() + " faces, session " + sessionId);
		}
		BackendStandIn.respond(exchange, 200, result.build().toByteArray());
	}

	private void registerLegacy(HttpExchange exchange) throws IOException {
		PRegisterServiceRequest request = PRegisterServiceRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent("rs", k -> new CopyOnWriteArrayList<>()).add(request);
		PRegisterServiceResult.Builder result = PRegisterServiceResult.newBuilder();
		if (!backend.knowsService(request.getServiceId() + "#" + request.getServicePassword())) {
			System.out.println("service/rs refused for service id " + request.getServiceId());
			result.setAuthenticated(false).setInitialized(false).setFailureStatus(refused());
		} else {
			String sessionId = newSession();
			sessions.get(sessionId).add(request.getServiceId());
			result.setAuthenticated(true).setInitialized(true).setServiceId(request.getServiceId())
					.setSessionId(sessionId).setReflectiveInfo(reflective(exchange)).setBackendJarNonce(jarNonce);
			System.out.println("service/rs accepted service id " + request.getServiceId() + ", session " + sessionId);
		}
		BackendStandIn.respond(exchange, 200, result.build().toByteArray());
	}

	/** Faces of the account that this session has not been given yet. */
	private void refreshFaces(HttpExchange exchange) throws IOException {
		PRefreshFacesRequest request = PRefreshFacesRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent("rfa", k -> new CopyOnWriteArrayList<>()).add(request);
		Set<String> given = session(exchange);
		if (given == null || token == null || !token.equals(request.getToken())) {
			BackendStandIn.respond(exchange, 401, "");
			return;
		}
		readFaces();
		PRefreshFacesResponse.Builder response = PRefreshFacesResponse.newBuilder();
		for (Face face : faces) {
			if (given.add(face.id)) {
				response.addNewFaces(PFullFaceData.newBuilder().setFace(registered(face))
						.setSettings(faceSettings(face)));
			}
		}
		System.out.println("service/rfa: " + response.getNewFacesCount() + " new faces");
		BackendStandIn.respond(exchange, 200, response.build().toByteArray());
	}

	/** An environment for each name in facesFile that none has yet. */
	private synchronized void readFaces() throws IOException {
		for (String name : facesFile == null ? List.<String>of() : Files.readAllLines(facesFile)) {
			if (!name.isBlank() && faces.stream().noneMatch(face -> face.name.equals(name.trim()))) {
				addEnvironment(name.trim());
			}
		}
	}

	private PServiceFaceSettings faceSettings(Face face) {
		PServiceFaceSettings.Builder settings = faceSettings.toBuilder().setServiceId(face.id);
		return (storage == null ? settings : settings.setStorageSettings(storage)).build();
	}

	/** lh: where the service PUTs a batch's hit data (an upload URL on this server) and the id it is kept under. */
	private void linkForHit(HttpExchange exchange) throws IOException {
		PGetLinkForHitRequest request = PGetLinkForHitRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent("lh", k -> new CopyOnWriteArrayList<>()).add(request);
		Set<String> given = session(exchange);
		if (given == null || !given.contains(request.getServiceId())) {
			BackendStandIn.respond(exchange, 401, "");
			return;
		}
		String id = "HIT_" + counter.incrementAndGet();
		BackendStandIn.respond(exchange, 200, PGetLinkForHitResult.newBuilder().setHitDataId(id)
				.setHitDataOutputUrl(backend.signedUrl("hits/" + request.getServiceId() + "/" + id)).build().toByteArray());
	}

	/** Hands out the next number of the requested sequence type. */
	private void sequence(HttpExchange exchange) throws IOException {
		PSequenceRequest request = PSequenceRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent("seq", k -> new CopyOnWriteArrayList<>()).add(request);
		if (session(exchange) == null) {
			BackendStandIn.respond(exchange, 401, "");
			return;
		}
		long next = sequences.computeIfAbsent(request.getType(), k -> new AtomicLong()).incrementAndGet();
		System.out.println("service/seq " + request.getType() + " -> " + next);
		BackendStandIn.respond(exchange, 200, PSequence.newBuilder().setValue(next).build().toByteArray());
	}

	/** The push stream: length-delimited PPushMessageServiceView messages, as long as the connection lasts (or until the session opens a newer one). */
	private void pushStream(HttpExchange exchange) throws IOException {
		if (session(exchange) == null || pushStreamDown) {
			BackendStandIn.respond(exchange, pushStreamDown ? 503 : 401, "");
			return;
		}
		long closes = pushCloses.get();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		long stream = pushStreams.merge(cookie, 1L, Long::sum);
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		while (!stopped && pushCloses.get() == closes && !pushStreamDown && pushStreams.get(cookie) == stream) {
			PPushMessageServiceView message;
			try {
				message = pushes.poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (message == null) {
				continue;
			}
			try {
				message.writeDelimitedTo(out);
				out.flush();
				System.out.println("service/p pushed " + message.getId());
			} catch (IOException e) {
				pushes.addFirst(message);
				return;
			}
		}
		exchange.close();
	}

	private void poll(HttpExchange exchange) throws IOException {
		PServicePollRequest request = PServicePollRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent(exchange.getRequestURI().getPath().substring("/service/".length()), k -> new CopyOnWriteArrayList<>()).add(request);
		if (session(exchange) == null) {
			BackendStandIn.respond(exchange, 401, "");
			return;
		}
		PServicePollResponse.Builder response = PServicePollResponse.newBuilder();
		for (PPushMessageServiceView message : pushes) {
			if (request.getServiceIdsList().contains(message.getPayload().getServicePushMessage().getServiceId())
					&& pushes.remove(message)) {
				response.addPollMessages(PPollMessageServiceView.newBuilder().setPushMessage(message));
			}
		}
		BackendStandIn.respond(exchange, 200, response.build().toByteArray());
	}

	/**
	 * Module sync: one key per classpath checksum (C<n>) and per jar checksum (J<n>); a jar is new the first time any
	 * service reports it, service-new the first time this service does, ready after that.
	 */
	private void updateClasspath(HttpExchange exchange) throws IOException {
		PUpdateClasspathRequest request = PUpdateClasspathRequest.parseFrom(BackendStandIn.readBody(exchange));
		if (!keptInSession(exchange, "ucp", request)) {
			return;
		}
		String classpath = classpathKeys.computeIfAbsent(request.getClasspathChecksum(), k -> "C" + (classpathKeys.size() + 1));
		PUpdateClasspathResult.Builder result = PUpdateClasspathResult.newBuilder().setClasspath(PClasspath.newBuilder().setKey(classpath))
				.setAppKey(PApplicationKey.newBuilder().setClasspathId(classpath).setServiceId(request.getServiceId())
						.setMainClassId(request.getMainClassName()));
		for (String checksum : request.getJarsChecksumsList()) {
			boolean known = jarKeys.containsKey(checksum);
			PJar jar = PJar.newBuilder().setChecksum(checksum).setKey(jarKeys.computeIfAbsent(checksum, k -> "J" + (jarKeys.size() + 1))).build();
			if (!known) {
				result.addNewJars(jar);
			} else if (!jarServices.get(checksum).contains(request.getServiceId())) {
				result.addServiceNewJars(jar);
			} else {
				result.addReadyJars(jar);
			}
			jarServices.computeIfAbsent(checksum, k -> ConcurrentHashMap.newKeySet()).add(request.getServiceId());
		}
		result.setClasspathReady(result.getNewJarsCount() == 0 && result.getServiceNewJarsCount() == 0);
		System.out.println("service/ucp " + request.getServiceId() + " -> " + TextFormat.shortDebugString(result));
		BackendStandIn.respond(exchange, 200, result.build().toByteArray());
	}

	/** Upload URLs for the named resources, at this server's jar storage. */
	private void resourceUrls(HttpExchange exchange) throws IOException {
		PGetResourceUrlRequest request = PGetResourceUrlRequest.parseFrom(BackendStandIn.readBody(exchange));
		if (!keptInSession(exchange, "gru", request)) {
			return;
		}
		PGetResourceUrlResponse.Builder response = PGetResourceUrlResponse.newBuilder();
		for (PResourceUrl resource : request.getResourcesList()) {
			response.addResources(PResourceUrl.newBuilder(resource).setUrl(backend.baseUrl() + "standin/jars/"
					+ resource.getType() + "/" + URLEncoder.encode(resource.getName(), StandardCharsets.UTF_8)));
		}
		BackendStandIn.respond(exchange, 200, response.build().toByteArray());
	}

	/** standin/jars/<type>/<name>: PUT keeps the bytes under <store>/jars, GET reads them back. */
	private void jarStorage(HttpExchange exchange) throws IOException {
		Path store = backend.store().resolve("jars").normalize();
		Path file = store.resolve(exchange.getRequestURI().getPath().substring("/standin/jars/".length())).normalize();
		if (!file.startsWith(store)) {
			BackendStandIn.respond(exchange, 400, "bad name");
		} else if ("PUT".equals(exchange.getRequestMethod())) {
			byte[] body = BackendStandIn.readBody(exchange);
			Files.createDirectories(file.getParent());
			Files.write(file, body);
			System.out.println("jar storage: " + body.length + " bytes as " + file);
			BackendStandIn.respond(exchange, 200, "");
		} else {
			BackendStandIn.respond(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
		}
	}

	/** Running applications: the reply carries the tailor requests queued so far. */
	private void runningApplications(HttpExchange exchange) throws IOException {
		PUpdateRunningApplications request = PUpdateRunningApplications.parseFrom(BackendStandIn.readBody(exchange));
		if (!keptInSession(exchange, "ura", request)) {
			return;
		}
		PUpdateRunningApplicationsResponse.Builder response = PUpdateRunningApplicationsResponse.newBuilder();
		for (PTailorRequest tailor; (tailor = tailorRequests.poll()) != null; ) {
			response.addTailorRequests(tailor);
		}
		System.out.println("service/ura " + request.getServiceId() + ": " + response.getTailorRequestsCount() + " tailor requests");
		BackendStandIn.respond(exchange, 200, response.build().toByteArray());
	}

	/** Keeps the request; false, after answering 401, when it comes without a session. */
	private boolean keptInSession(HttpExchange exchange, String code, Message request) throws IOException {
		received.computeIfAbsent(code, k -> new CopyOnWriteArrayList<>()).add(request);
		if (session(exchange) != null) {
			return true;
		}
		BackendStandIn.respond(exchange, 401, "");
		return false;
	}

	/** mgrp (each service's sub request) and grp (one service's request): the known request data whose key was asked for. */
	private void requestDatas(HttpExchange exchange, boolean multi) throws IOException {
		byte[] body = BackendStandIn.readBody(exchange);
		Message request = multi ? PMultiPlutoDataRequest.parseFrom(body) : PGetRequestDataForPlutoRequest.parseFrom(body);
		received.computeIfAbsent(multi ? "mgrp" : "grp", k -> new CopyOnWriteArrayList<>()).add(request);
		if (session(exchange) == null) {
			BackendStandIn.respond(exchange, 401, "");
			return;
		}
		List<PRequestDataForPluto> fromFile = new ArrayList<>();
		for (String line : requestDataFile == null ? List.<String>of() : Files.readAllLines(requestDataFile)) {
			if (!line.isBlank()) {
				fromFile.add(TextFormat.parse(line, PRequestDataForPluto.class));
			}
		}
		PMultiPlutoDataResponse.Builder response = PMultiPlutoDataResponse.newBuilder();
		for (PGetRequestDataForPlutoRequest sub : multi ? ((PMultiPlutoDataRequest) request).getSubRequestsList()
				: List.of((PGetRequestDataForPlutoRequest) request)) {
			PGetRequestDataForPlutoResponse.Builder answer = response.addSubResponsesBuilder().setServiceId(sub.getServiceId());
			List<PRequestDataForPluto> held = new ArrayList<>(requestDatas.getOrDefault(sub.getServiceId(), List.of()));
			fromFile.stream().filter(data -> data.getServiceId().equals(sub.getServiceId())).forEach(held::add);
			for (PExtendedRequestKey key : sub.getExtendedRequestKeysList()) {
				for (PRequestDataForPluto data : held) {
					if (data.getRequestKey().equals(key.getRequestKey())) {
						answer.addRequestDatas(data.toBuilder().setExtendedRequestKey(key));
					}
				}
			}
		}
		System.out.println("service/" + (multi ? "mgrp: " : "grp: ") + TextFormat.shortDebugString(response));
		BackendStandIn.respond(exchange, 200, multi ? response.build().toByteArray() : response.getSubResponses(0).toByteArray());
	}

	/** bsu: a signed upload URL of this stand-in for each key, for a session (and the service id, when set, one of its faces). */
	private void signUrls(HttpExchange exchange) throws IOException {
		PBatchSignedUrlRequest request = PBatchSignedUrlRequest.parseFrom(BackendStandIn.readBody(exchange));
		received.computeIfAbsent("bsu", k -> new CopyOnWriteArrayList<>()).add(request);
		Set<String> given = session(exchange);
		if (given == null || (request.hasServiceId() && !given.contains(request.getServiceId()))) {
			BackendStandIn.respond(exchange, 401, "");
			return;
		}
		PBatchSignedUrlResult.Builder result = PBatchSignedUrlResult.newBuilder();
		for (PSignedUrlRequest key : request.getRequestsList()) {
			result.addResultsBuilder().setUrl(backend.signedUrl(key.getKey()));
		}
		System.out.println("service/bsu signed " + request.getRequestsCount() + " keys for " + request.getServiceId());
		BackendStandIn.respond(exchange, 200, result.build().toByteArray());
	}

	private void keep(HttpExchange exchange, String code, Message message, boolean print) throws IOException {
		received.computeIfAbsent(code, k -> new CopyOnWriteArrayList<>()).add(message);
		if (print) {
			System.out.println("service/" + code + ": " + TextFormat.shortDebugString(message));
		}
		BackendStandIn.respond(exchange, 200, "");
	}

	private void readBack(HttpExchange exchange) throws IOException {
		String code = exchange.getRequestURI().getPath().substring("/standin/received/".length());
		StringBuilder text = new StringBuilder();
		for (Message message : received(code)) {
			text.append(TextFormat.shortDebugString(message)).append('\n');
		}
		BackendStandIn.respond(exchange, 200, text.toString());
	}

	/** The faces handed to the session named by the request's session cookie, or null when it has none. */
	private Set<String> session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		int at = cookie == null ? -1 : cookie.indexOf(SESSION_COOKIE);
		if (at < 0) {
			return null;
		}
		String id = cookie.substring(at + SESSION_COOKIE.length()).split(";", 2)[0].trim();
		return sessions.get(id);
	}

	private String newSession() {
		String id = randomHex(16);
		sessions.put(id, ConcurrentHashMap.newKeySet());
		return id;
	}

	private static PServiceFailureStatus refused() {
		return PServiceFailureStatus.newBuilder().setFailureCode(FAILURE_BAD_CREDENTIALS)
				.setFailureDesc("unknown installation credentials").build();
	}

	private static PRegisteredFace registered(Face face) {
		return PRegisteredFace.newBuilder().setServiceId(face.id).setServiceName(face.name).setFullKey(face.fullKey).build();
	}

	private static PDaemonReflectiveInfo reflective(HttpExchange exchange) {
		return PDaemonReflectiveInfo.newBuilder().setCompoundRemoteAddress(exchange.getRemoteAddress().toString())
				.setIpAddress(exchange.getRemoteAddress().getAddress().getHostAddress()).build();
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
