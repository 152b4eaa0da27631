/*
 * Loads local registration credentials, registers the collector with the backend, and keeps the
 * set of service faces the backend grants. It then routes agent registrations, settings updates,
 * requests and stats to per-face and global managers. Registration flows from registerService
 * through doRegisterService, which merges new faces, applies initial settings, sets the
 * initialized flag and can start the push and hits tasks; updateFaces later adds faces, but only
 * for token-based registrations. The face map is replaced as a whole under a lock rather than
 * changed in place, so readers use it without locking. Several entry points refuse work until the
 * initialized flag is set, and uninitialize stops executors and dependent managers one after
 * another.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.diag.CpuProfiler;
import com.welbezo.bugtale.service.manager.classpath.building.JarsUploader;
import com.welbezo.bugtale.service.manager.filter.FiltersManager;
import com.welbezo.bugtale.service.manager.hits.HitManager;
import com.welbezo.bugtale.service.manager.hits.HitsDataPollerTask;
import com.welbezo.bugtale.service.manager.log.DumpManager;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.bugtale.service.net.AsyncRequestsManager;
import com.welbezo.bugtale.service.net.BackendConstants;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.NetUtils;
import com.welbezo.bugtale.service.pluto.PlutoManager;
import com.welbezo.bugtale.service.pluto.PlutoRequestsDataManager;
import com.welbezo.bugtale.service.sourcecode.ClasspathSourceCodeScanner;
import com.welbezo.bugtale.service.sourcecode.SourceAttachManager;
import com.welbezo.bugtale.service.sourcecode.SourceCodeManager;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageStatusTask;
import com.welbezo.bugtale.service.task.PollMessagesTask;
import com.welbezo.bugtale.service.task.PushMessagesTask;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.util.FileSystemUtil;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.consts.GlobalConstants;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.messages.ChronosProto;
import com.welbezo.common.messages.ParallaxTimerProto;
import com.welbezo.common.messages.ProcessReportProto;
import com.welbezo.common.messages.SequenceProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.StatsProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.sanitizer.SanitizerUtil;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.PlatformUtil;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.crypto.RandomProvider;
import com.welbezo.common.util.hash.UniversalBase64;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.string.StringUtil;
import com.welbezo.common.versioning.TakipiVersion;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton; all registration, face and executor state lives in this one instance
 * and is read from many threads, hence the volatile fields and the dedicated lock objects.
 */
public class ServiceManager {

	private static final String PUSH_MANAGER_THREAD_NAME = "PMT"; // message
																	// push
																	// thread
	private static final String HITS_MANAGER_THREAD_NAME = "HMT"; // snapshot
																	// manager
																	// and
																	// snapshot
																	// uploader
																	// task
																	// thread
	private static final String HYBRID_PING_THREAD_NAME = "HPT"; // hybrid ping
																	// thread

	private static final String INSTALLATION_TOKEN_FILENAME = FileSystemUtil
			.canonicalizeFolder(FileSystemUtil.getHomeFolder(), true)
			+ "installation.token";
	/**
	 * Installation key file in the home folder; readSecretKey tries it before the legacy file
	 * below.
	 */
	private static final String SECRET_KEY_FILENAME = FileSystemUtil
			.canonicalizeFolder(FileSystemUtil.getHomeFolder(), true)
			+ "installation.key";
	/**
	 * Legacy key location under the work folder, used only when the home-folder key file cannot be
	 * read.
	 */
	private static final String SECRET_KEY_FILENAME_LEGACY = FileSystemUtil
			.canonicalizeFolder(FileSystemUtil.getWorkFolder(), true)
			+ "secret.key";

	/**
	 * Volatile so that double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile ServiceManager instance;

	protected final Logger logger = LoggerFactory.getLogger(ServiceManager.class);

	/**
	 * Service id to face map. Writers build a new map under serviceFacesLock and swap the
	 * reference; within this class a published map is never modified afterwards, so getFace and
	 * the other readers use it without locking.
	 */
	private volatile Map<String, ServiceFace> serviceFaces;
	private final Object serviceFacesLock = new Object();
	/**
	 * Fixed by the first backend reply that reaches the check; a different id in a later reply
	 * only logs a warning and keeps the first one.
	 */
	private volatile String mainServiceId;
	/**
	 * Becomes true after an authenticated registration has merged faces and applied initial
	 * settings; registerAgent, updateFaces and reportServiceStats refuse work until then.
	 */
	private volatile boolean faceInitialized;
	/**
	 * Null until loadRegistrationParams finds a token or a key; nothing in this class clears it
	 * again.
	 */
	private volatile RegistrationParams registrationParams;

	private volatile String serviceName;
	/**
	 * Makes the host name lookup in getServiceNameSafely run at most once, even when that lookup
	 * yields an empty name.
	 */
	private volatile boolean serviceHostNameAttempted;

	/**
	 * Current push task; initPushManager shuts the old one down before replacing it, and
	 * uninitialize shuts it down.
	 */
	private volatile PushMessagesTask pushManager;
	/**
	 * One status task per hybrid-storage face id, so each face is pinged by a single scheduled
	 * task.
	 */
	private final Map<String, HybridStorageStatusTask> hybridStorageTasks;
	private final Object hybridStorageTasksLock;
	/**
	 * Serializes initPushManager so two registrations cannot interleave the shutdown of the old
	 * push task with the creation of a new one.
	 */
	private final Object initPushServiceLock;

	private final ThreadPoolExecutor pushExecutor;
	/**
	 * Runs the hit manager and hits poller tasks queued by initPushManager, plus anything passed
	 * to pushHitsExecutorTask.
	 */
	private final ThreadPoolExecutor hitsExecutor;
	/**
	 * A single thread runs every face's hybrid storage status task at a fixed delay.
	 */
	private final ScheduledExecutorService hybridPingExecutor;

	/**
	 * Generated lazily by generateDaemonUniqueIds; daemonUniqueHash is derived from it and written
	 * under the same lock.
	 */
	private volatile String daemonUuid;
	private volatile long daemonUniqueHash;
	private final Object daemonUuidLock = new Object();

	private final ServiceStatsManager statsManager;
	private final PlutoManager plutoManager;
	private final SimpleStringConverter stringConverter;

	/**
	 * The constructor picks these sizes: two core and two maximum hits threads normally, five and
	 * five in unchained mode.
	 */
	private static final int DEFAULT_HIT_EXECUTOR_CORE_POOL_SIZE = 2;
	private static final int DEFAULT_HIT_EXECUTOR_MAX_POOL_SIZE = 2;
	private static final int UNCHAINED_MODE_HIT_EXECUTOR_CORE_POOL_SIZE = 5;
	private static final int UNCHAINED_MODE_HIT_EXECUTOR_MAX_POOL_SIZE = 5;

	/**
	 * Retry hint in seconds sent to agents that try to register before faces are initialized.
	 */
	private static final int SERVICE_FACE_UNINITIALIZED_RETRY_SEC = 5; // seconds

	/**
	 * Supplied by the bootstrap through onTandemInitialLoad.
	 */
	private volatile boolean hasSharedMemory;
	/**
	 * Nonce from the latest registration reply that carried one; replies without a nonce leave the
	 * old value in place.
	 */
	private String backendJarNonce;

	/**
	 * The first null check skips locking once the instance exists; the second check, inside the
	 * lock, stops two racing threads from both constructing one.
	 */
	public static ServiceManager getInstance() {
		if (instance == null) {
			synchronized (ServiceManager.class) {
				if (instance == null) {
					instance = new ServiceManager();
				}
			}
		}
		return instance;
	}

	private ServiceManager() {
		hybridStorageTasks = Maps.newConcurrentMap();
		hybridStorageTasksLock = new Object();
		initPushServiceLock = new Object();
		pushExecutor = new ThreadPoolExecutor(2, 5, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), TakipiThreadFactory
						.getThreadFactory(PUSH_MANAGER_THREAD_NAME,
								"T",
								true));

		// Example: with unchained mode on, the hits pool below is built with core and maximum
		// sizes of 5; otherwise both are 2.
		int hitExecutorCorePoolSize = DEFAULT_HIT_EXECUTOR_CORE_POOL_SIZE;
		int hitExecutorMaximumPoolSize = DEFAULT_HIT_EXECUTOR_MAX_POOL_SIZE;
		if (ServiceConfigHelper.isUnchainedMode()) {
			hitExecutorCorePoolSize = UNCHAINED_MODE_HIT_EXECUTOR_CORE_POOL_SIZE;
			hitExecutorMaximumPoolSize = UNCHAINED_MODE_HIT_EXECUTOR_MAX_POOL_SIZE;
		}

		hitsExecutor = new ThreadPoolExecutor(hitExecutorCorePoolSize,
				hitExecutorMaximumPoolSize, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), TakipiThreadFactory
						.getThreadFactory(HITS_MANAGER_THREAD_NAME,
								"T",
								true));
		hybridPingExecutor = Executors
				.newScheduledThreadPool(1, TakipiThreadFactory
						.getThreadFactory(HYBRID_PING_THREAD_NAME,
								"T",
								true));
		statsManager = new ServiceStatsManager();
		plutoManager = new PlutoManager();
		// Shared converter handed out by getDefaultConverter.
		stringConverter = SanitizerUtil.getNewConverter(true);
		// Starts empty; faces appear only after an authenticated registration.
		serviceFaces = Maps.newHashMap();
	}

	/**
	 * When no name has been set, tries the host name once, then passes the name through
	 * StringUtil.safeString on every call and stores the result back. A later setServiceName
	 * replaces it.
	 */
	public String getServiceNameSafely() {
		if (Strings.isNullOrEmpty(serviceName) && !serviceHostNameAttempted) {
			serviceHostNameAttempted = true;
			serviceName = PlatformUtil.getHostName();
		}
		serviceName = StringUtil.safeString(serviceName);
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Stops components one after another. The executors use shutdownNow, which interrupts running
	 * tasks and drops queued ones. The hit manager and hits poller are cancelled before the hits
	 * executor they run on is shut down.
	 */
	public void uninitialize() {
		logger.info("Collector uninitializing...");
		logger.info("Push message executor shutting down.");
		pushExecutor.shutdownNow();
		if (pushManager != null) {
			logger.info("Push manager shutting down.");
			pushManager.shutdown();
		}
		logger.info("Storage server health check service shutting down.");
		hybridPingExecutor.shutdownNow();
		logger.info("VM process manager shutting down.");
		ProcessManager.getInstance().shutdown();
		logger.info("Module uploader shutting down.");
		JarsUploader.shutdown();
		logger.info("Attached source code scanner shutting down.");
		ClasspathSourceCodeScanner.shutdown();
		logger.info("Snapshot manager shutting down.");
		HitManager.getInstance().cancel();
		logger.info("Snapshot uploader shutting down.");
		HitsDataPollerTask.getInstance().cancel();
		logger.info("Snapshot task executor shutting down.");
		hitsExecutor.shutdownNow();
		logger.info("Source code manager shutting down.");
		SourceCodeManager.getInstance().shutdown();
		logger.info("Source attach manager shutting down.");
		SourceAttachManager.getInstance().shutdown();
		logger.info("Backend logger shutting down.");
		LogManager.shutdown();
		logger.info("Dump manager is shutting down.");
		DumpManager.shutdown();
		logger.info("Network manager shutting down.");
		NetUtils.shutdown();
		logger.info("async requests manager shutting down.");
		AsyncRequestsManager.getInstance().shutdown();
		logger.info("CPU profiler shutting down.");
		CpuProfiler.getInstance().shutdown();
		logger.info("Metrics publisher shutting down.");
		plutoManager.uninitialize();
		logger.info("Class storage manager shutting down.");
		ZeusManager.getInstance().shutdown();
	}

	public String getMainServiceId() {
		return mainServiceId;
	}

	public SimpleStringConverter getDefaultConverter() {
		return stringConverter;
	}

	/**
	 * Both getters trigger generation on first use, so the UUID and its hash always come from the
	 * same generation.
	 */
	public String getDaemonUuid() {
		generateDaemonUniqueIds();
		return daemonUuid;
	}

	public long getDaemonUniqueHash() {
		generateDaemonUniqueIds();
		return daemonUniqueHash;
	}

	/**
	 * Double-checked on the volatile daemonUuid so the ids are created once per process; the lock
	 * stops two threads from generating different ids.
	 */
	private void generateDaemonUniqueIds() {
		if (daemonUuid != null) {
			return;
		}

		synchronized (daemonUuidLock) {
			if (daemonUuid != null) {
				return;
			}
			daemonUuid = createDaemonUniqueId();
			daemonUniqueHash = UniversalHasher.hash(daemonUuid);
			logger.info(
					"Collector globally unique IDs generated (UUID: {}; hash: {}).",
					daemonUuid, daemonUniqueHash);
		}

	}

	/**
	 * Each call returns a new id built from 8 random bytes (64 bits) encoded with UniversalBase64;
	 * it neither reads nor updates the stored daemonUuid.
	 */
	public String createDaemonUniqueId() {
		byte[] random = new byte[8];
		RandomProvider.randomizeBytes(random);
		String daemonUuid = UniversalBase64.encode(random);
		return daemonUuid;
	}

	public PlutoManager getPlutoManager() {
		return plutoManager;
	}

	/**
	 * Loads registration params on first use; if neither a token nor a key is found, it returns a
	 * result marked not authenticated and not initialized without contacting the backend. A given
	 * process report is first completed by ProcessManager, while null stays null and is left out
	 * of the request. The result can be null when doRegisterService fails.
	 */
	public ServiceServletProto.PRegisterFacelessServiceResult registerService(
			boolean initPushService,
			ProcessReportProto.PFacelessProcessReport processReport) {
		if (!areRegistrationParamsInitialized()) {
			if (!loadRegistrationParams()) {
				logger.error("Loading registration params failed.");
				return ServiceServletProto.PRegisterFacelessServiceResult
						.newBuilder().setAuthenticated(false)
						.setInitialized(false).build();
			}
		} else {
			logger.debug("Service already initialized.");
		}

		// A token value is never logged; for a key only its service id is.
		if (ServiceConfigHelper.isVerboseLogging()) {
			if (!Strings.isNullOrEmpty(registrationParams.token)) {
				logger.debug("Registering installation token key.");
			} else if (registrationParams.serviceKey != null) {
				logger.debug("Registering secret key for service: {}",
						registrationParams.serviceKey.getServiceId());
			}
		}

		ProcessReportProto.PFacelessProcessReport fullProcessReport;
		if (processReport != null) {
			fullProcessReport = ProcessManager.getInstance()
					.fillInitialProcessReport(processReport);
		} else {
			fullProcessReport = null;
		}
		return doRegisterService(initPushService, fullProcessReport);
	}

	/**
	 * Decision order: while faces are uninitialized, reject with a 5-second retry hint; a
	 * non-empty env name is resolved by face name; otherwise an empty collector id maps to the
	 * main service id, and any other collector id must match a known face id.
	 */
	public TandemProto.PRegisterAgentResponse registerAgent(
			TandemProto.PRegisterAgentRequest registerAgent) {
		if (!isFaceInitialized()) {
			return TandemProto.PRegisterAgentResponse.newBuilder()
					.setSuccess(false)
					.setRejectReason("Service face not initialized")
					.setRetryIntervalSec(
							ServiceManager.SERVICE_FACE_UNINITIALIZED_RETRY_SEC)
					.build();
		}
		// An env name takes precedence over a collector id when both are present.
		if (!Strings.isNullOrEmpty(registerAgent.getEnvName())) {
			/// env name
			ServiceFace serviceFace = getFaceByName(registerAgent.getEnvName());
			if (serviceFace == null) {
				return TandemProto.PRegisterAgentResponse.newBuilder()
						.setSuccess(false)
						.setRejectReason(
								"Collector doesn't support env name " +
										registerAgent.getEnvName()).build();
			}
			return TandemProto.PRegisterAgentResponse.newBuilder()
					.setSuccess(true)
					.setResultFaceId(serviceFace.getServiceId()).build();
		}
		if (Strings.isNullOrEmpty(registerAgent.getCollectorId())) {
			/// default env
			return TandemProto.PRegisterAgentResponse.newBuilder()
					.setSuccess(true).setResultFaceId(mainServiceId).build();
		}
		ServiceFace serviceFace = getFace(registerAgent.getCollectorId());
		if (serviceFace == null) {
			return TandemProto.PRegisterAgentResponse.newBuilder()
					.setSuccess(false)
					.setRejectReason(
							"Collector doesn't support env id " +
									registerAgent.getCollectorId()).build();
		}
		return TandemProto.PRegisterAgentResponse.newBuilder()
				.setSuccess(true)
				.setResultFaceId(serviceFace.getServiceId()).build();
	}

	public void pushHitsExecutorTask(Runnable task) {
		// Queued on the unbounded hits queue when all hits threads are busy.
		hitsExecutor.submit(task);
	}

	private boolean isFaceInitialized() {
		return faceInitialized;
	}

	private boolean areRegistrationParamsInitialized() {
		return registrationParams != null;
	}

	/**
	 * Loads the params only if they are not loaded yet; returns true when a token or a key is
	 * available.
	 */
	public boolean checkRegistrationParams() {
		if (areRegistrationParamsInitialized()) {
			return true;
		}
		return loadRegistrationParams();
	}

	/**
	 * The installation token wins; the key files are read only when no non-empty token is found.
	 * Exactly one of the two fields is set in the resulting params.
	 */
	private boolean loadRegistrationParams() {
		String token = readInstallationToken();
		if (!Strings.isNullOrEmpty(token)) {
			registrationParams = RegistrationParams.of(token, null);
			return true;
		}
		ServiceKey serviceKey = readSecretKey();
		if (serviceKey != null) {
			registrationParams = RegistrationParams.of(null, serviceKey);
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the file is unreadable, is empty after trimming, or fails to read; only
	 * the file path is logged, never its content.
	 */
	private String readInstallationToken() {
		File file = new File(INSTALLATION_TOKEN_FILENAME);
		if (!file.canRead()) {
			return null;
		}
		try {
			String tokenString = FileUtils.readFileToString(file,
					GlobalConstants.DEFAULT_CHARSET).trim();
			if (!tokenString.isEmpty()) {
				return tokenString;
			} else {
				logger.error("Installation token file is empty: {}", file);
				return null;
			}
		} catch (IOException e) {
			logger.error("Can't parse Installation from: {}", file);
			logger.error("IO error", e);
			return null;
		}
	}

	/**
	 * Falls back to the legacy file only when the primary file is unreadable, not when it is empty
	 * or malformed. Any exception, including one thrown by ServiceKey.of, yields null.
	 */
	private ServiceKey readSecretKey() {
		File file = new File(SECRET_KEY_FILENAME);
		if (!file.canRead()) {
			// check for legacy file
			file = new File(SECRET_KEY_FILENAME_LEGACY);
			if (!file.canRead()) {
				return null;
			}
		}
		logger.info("Loading installation key ({}).", file);
		try {
			String keyString = FileUtils.readFileToString(file,
					GlobalConstants.DEFAULT_CHARSET).trim();
			if (keyString.isEmpty()) {
				logger.error(
						"Error loading installation key: File is empty ({}).",
						file);
				return null;
			}
			return ServiceKey.of(keyString);
		} catch (Exception e) {
			logger.error("Error parsing installation key ({}).", file, e);
			return null;
		}
	}

	/**
	 * Builds the request, picks the backend endpoint by credential type, and on an authenticated
	 * reply merges new faces, applies initial settings, marks faces initialized and optionally
	 * starts the push tasks. Returns null on missing params, an exception from the call, or a null
	 * reply; an unauthenticated reply is logged and returned unchanged, with no faces added.
	 */
	private ServiceServletProto.PRegisterFacelessServiceResult doRegisterService(
			boolean initPushService,
			ProcessReportProto.PFacelessProcessReport fullProcessReport) {
		// True selects BackendInterface.mec() instead of BackendInterface.get() for the call
		// below.
		boolean mecRegistration = false;
		// The daemon hash is generated on first use if it does not exist yet.
		ServiceServletProto.PRegisterFacelessServiceRequest.Builder registerService = ServiceServletProto.PRegisterFacelessServiceRequest
				.newBuilder()
				.setVerifyVersionCompatibility(true)
				.setDaemonUniqueHash(getDaemonUniqueHash())
				.setServiceOsName(OSUtil.getOsName());
		if (!Strings.isNullOrEmpty(registrationParams.token)) {
			mecRegistration = true;
			registerService.setToken(registrationParams.token);
		} else if (registrationParams.serviceKey != null) {
			registerService.setFace(ServiceProto.PServiceFaceCreds.newBuilder()
					.setServiceId(registrationParams.serviceKey.getServiceId())
					.setServicePassword(
							registrationParams.serviceKey.getServicePassword()));
		} else {
			logger.error("Can't register collector, no valid registration params.");
			return null;
		}

		// Versions that are null are left out of the request.
		TakipiVersion javaVersion = VersionManager.getInstance()
				.getJavaVersion();
		TakipiVersion nativeVersion = VersionManager.getInstance()
				.getNativeVersion();
		TakipiVersion bootstrapVersion = VersionManager.getInstance()
				.getBootstrapVersion();

		if (nativeVersion != null) {
			registerService.setServiceNativeVersion(nativeVersion.toString());
		}
		if (bootstrapVersion != null) {
			registerService.setServiceBootstrapVersion(bootstrapVersion
					.toString());
		}
		if (javaVersion != null) {
			registerService.setServiceJavaVersion(javaVersion.toString());
		}

		if (fullProcessReport != null) {
			registerService.setProcessReport(fullProcessReport);
		}

		// check if we can connect to S3
		logger.info("Checking remote storage service connectivity...");
		// The connectivity result is only reported to the backend; a failed check does not stop
		// registration.
		if (NetUtils.hasS3Connection()) {
			logger.info("Remote storage service connection successful.");
			registerService.setS3ConnectionTestFailed(false);
		} else {
			logger.error("Error connecting to remote storage service!");
			registerService.setS3ConnectionTestFailed(true);
		}

		String identifier;
		// For token registrations a fixed label is logged instead of the credential.
		if (Strings.isNullOrEmpty(registrationParams.token)) {
			identifier = registrationParams.serviceKey.getServiceId();
		} else {
			// the token itself is a credential and is not logged
			identifier = "installation token";
		}
		logger.info("Registering collector with backend: {} @ {}", identifier,
				BackendConstants.getBaseUrl());
		logger.info("Collector version:");
		logger.info("  Bootstrap module: {}.", bootstrapVersion);
		logger.info("  Native modules: {}.", nativeVersion);
		logger.info("  Java modules: {}.", javaVersion);
		logger.info("OS: {}", OSUtil.getOsName());

		ServiceServletProto.PRegisterFacelessServiceResult result;
		try {
			if (mecRegistration) {
				result = BackendInterface.mec().registerService(
						registerService.build());
			} else {
				result = BackendInterface.get().registerService(
						registerService.build());
			}
		} catch (Exception e) {
			logger.error("Error registering collector.", e);
			return null;
		}
		if (result == null) {
			logger.error("Error registering collector (unknown error).");
			return null;
		}

		// Example: with "A" already stored and a reply naming "B", the id stays "A" and a warning
		// asks for a restart.
		if (Strings.isNullOrEmpty(mainServiceId)) {
			mainServiceId = result.getMainServiceId();
		} else if (!mainServiceId.equals(result.getMainServiceId())) {
			logger.warn(
					"Preventing live swap of main service id from {} to {}, collector restart is required.",
					mainServiceId, result.getMainServiceId());
		}

		// The session id is applied before the authentication check, so it is stored even from a
		// failed reply.
		if (result.hasSessionId()) {
			NetUtils.setSessionId(result.getSessionId());
		}

		if (!result.getAuthenticated()) {
			logFailedRegistration(result);
			return result;
		} else {
			logSuccessfulRegistration(result);
		}

		Map<String, ServiceFace> newServiceFaces = Maps.newHashMap();

		// Only ids missing from the current map get new faces; known faces keep their existing
		// objects. A face whose id matches the locally loaded key is built from that key, the rest
		// from the backend's face data, and faces that fail to build are skipped.
		synchronized (serviceFacesLock) {
			for (ServiceProto.PRegisteredFace registeredFace : result
					.getFacesList()) {
				String serviceId = registeredFace.getServiceId();
				ServiceFace serviceFace = serviceFaces.get(serviceId);
				if (serviceFace == null) {
					if (registrationParams.serviceKey != null
							&& serviceId.equals(registrationParams.serviceKey
									.getServiceId())) {
						serviceFace = ServiceFace.of(
								registrationParams.serviceKey,
								registeredFace.getServiceName());
					} else {
						serviceFace = ServiceFace.of(registeredFace);
					}
					if (serviceFace == null) {
						logger.warn("Failed to initialize service id {}.",
								serviceId);
						continue;
					}
					newServiceFaces.put(serviceId, serviceFace);
				}
			}
			// Copying the current map into the new one cannot overwrite anything, because only
			// unknown ids were added; the reference swap then publishes the combined map to
			// readers that do not lock.
			if (!newServiceFaces.isEmpty()) {
				// update faces map only if needed
				newServiceFaces.putAll(serviceFaces);
				serviceFaces = newServiceFaces;
			}
		}

		// Initial settings are applied before faceInitialized is set, so code gated on the flag
		// sees faces that already have their settings.
		if (result.hasFacelessSettings()) {
			handleInitialServiceSettings(result.getFacelessSettings());
		}
		// Set even when this reply added no faces, as on a repeated registration.
		faceInitialized = true;

		if (initPushService) {
			synchronized (initPushServiceLock) {
				initPushManager();
			}
		}

		if (result.hasBackendJarNonce()) {
			backendJarNonce = result.getBackendJarNonce();
		}
		// The caller gets a copy of the reply that also carries this host's name and the
		// configured service name.
		return result
				.toBuilder()
				.setServiceHostname(PlatformUtil.getHostName())
				.setServiceName(
						StringUtil.safeString(serviceName)).build();
	}

	/**
	 * Returns only the faces this call added. It returns an empty list when faces are
	 * uninitialized, when registration used a key rather than a token, when the refresh fails, or
	 * when the backend offers nothing new. Each new face gets its settings and hybrid check inside
	 * withFace, so its logs carry its id; an exception for one face is logged and the loop moves
	 * on.
	 */
	public Collection<ServiceProto.PFullFaceData> updateFaces(long servicePid) {
		if (!isFaceInitialized()) {
			/// no need to refresh since not initialized anyway
			return Collections.emptyList();
		}
		if (registrationParams == null
				|| Strings.isNullOrEmpty(registrationParams.token)) {
			/// only support refresh if having a mec token
			return Collections.emptyList();
		}

		ServiceServletProto.PRefreshFacesResponse refreshResult = refreshFaces(servicePid);
		if (refreshResult == null) {
			logger.error("Failed refreshing faces.");
			return Collections.emptyList();
		}
		Collection<ServiceProto.PFullFaceData> newFaces = refreshResult
				.getNewFacesList();
		if (newFaces.isEmpty()) {
			logger.info("No new faces where returned from backend.");
			return newFaces;
		}
		logger.info("Got {} new faces from backend, going to add them now.",
				newFaces.size());

		final Map<String, ServiceFace> newServiceFaces = Maps.newHashMap();
		final Collection<ServiceProto.PFullFaceData> addedFaces = Lists
				.newArrayList();

		synchronized (serviceFacesLock) {
			for (final ServiceProto.PFullFaceData faceData : newFaces) {
				final ServiceProto.PRegisteredFace registeredFace = faceData.getFace();
				final String serviceId = registeredFace.getServiceId();
				// hasFace checks the published map, so faces known before this call are skipped.
				if (hasFace(serviceId)) {
					logger.info(
							"Collector already has face {}, skipping.",
							serviceId);
					continue;
				}
				ServiceFace face = ServiceFace.of(registeredFace);
				if (face == null) {
					logger.warn("Failed to create added service {}.",
							serviceId);
					continue;
				}
				final AppProto.PServiceFaceSettings settings = faceData
						.getSettings();
				try {
					withFace(face, new FaceInvoker<Object>() {
						public Object invoke(ServiceFace serviceFace) {
							logger.info("Starting to add face {}.", serviceId);
							serviceFace.settingsUpdated(settings);
							initHybridConnectionCheck(serviceFace);
							newServiceFaces.put(serviceId, serviceFace);
							addedFaces.add(faceData);
							logger.info("Done adding face {}.", serviceId);
							return null;
						}

						public Object faceNotFound() {
							return null;
						}
					});
				} catch (Exception e) {
					logger.error("Failure while adding face {}.", serviceId, e);
				}
			}

			// Same merge-then-swap as in doRegisterService; existing faces keep their entries.
			if (!newServiceFaces.isEmpty()) {
				// refresh faces only if has new faces
				newServiceFaces.putAll(serviceFaces);
				serviceFaces = newServiceFaces;
			}
		}
		return addedFaces;
	}

	/**
	 * Reads the daemonUniqueHash field directly; updateFaces reaches this only after a
	 * registration, and registration generates the hash. Any exception is logged and turned into
	 * null.
	 */
	private ServiceServletProto.PRefreshFacesResponse refreshFaces(
			long servicePid) {
		try {
			ServiceServletProto.PRefreshFacesRequest.Builder request = ServiceServletProto.PRefreshFacesRequest
					.newBuilder()
					.setServiceId(mainServiceId)
					.setToken(registrationParams.token)
					.setDaemonUniqueHash(daemonUniqueHash)
					.setPid(servicePid)
					.setVerifyVersionCompatibility(true);

			TakipiVersion javaVersion = VersionManager.getInstance()
					.getJavaVersion();
			TakipiVersion nativeVersion = VersionManager.getInstance()
					.getNativeVersion();
			TakipiVersion bootstrapVersion = VersionManager.getInstance()
					.getBootstrapVersion();

			if (nativeVersion != null) {
				request.setServiceNativeVersion(nativeVersion.toString());
			}
			if (bootstrapVersion != null) {
				request.setServiceBootstrapVersion(bootstrapVersion.toString());
			}
			if (javaVersion != null) {
				request.setServiceJavaVersion(javaVersion.toString());
			}

			return BackendInterface.get().refreshFaces(request.build());
		} catch (Exception e) {
			logger.error("Error while checking for new faces.", e);
			return null;
		}
	}

	/**
	 * Missing reflective addresses are logged as "N/A".
	 */
	private void logSuccessfulRegistration(
			ServiceServletProto.PRegisterFacelessServiceResult result) {
		boolean authenticated = result.getAuthenticated();
		boolean initialized = result.getInitialized();
		logger.info("Service registered (authenticated: {}, initialized: {}).",
				authenticated, initialized);

		ServiceProto.PDaemonReflectiveInfo reflectiveInfo = result
				.getReflectiveInfo();
		String compoundRemoteAddress = StringUtil.nonEmpty(
				reflectiveInfo.getCompoundRemoteAddress(), "N/A");
		String ipAddress = StringUtil.nonEmpty(reflectiveInfo.getIpAddress(),
				"N/A");
		logger.info("DRI: {} ({}).", compoundRemoteAddress, ipAddress);
	}

	private void logFailedRegistration(
			ServiceServletProto.PRegisterFacelessServiceResult result) {
		logger.error("Service registration failed (code: {}, description: {}) ",
				result.getFailureStatus().getFailureCode(), result
						.getFailureStatus().getFailureDesc());
	}

	/**
	 * Replaces any earlier push task: the old one is shut down, a new poll and push pair is linked
	 * in both directions, and both are submitted. The hit tasks are queued only when no hits
	 * thread is active; otherwise a repeated registration would queue the same singleton
	 * HitManager and HitsDataPollerTask again while they run.
	 */
	private void initPushManager() {
		if (pushManager != null) {
			pushManager.shutdown();
		}

		PollMessagesTask pollMessagesTask = new PollMessagesTask();
		PushMessagesTask pushMessagesTask = new PushMessagesTask(
				pollMessagesTask);
		// The poller needs its pusher set; the pusher received the poller in its constructor.
		pollMessagesTask.setPusher(pushMessagesTask);
		pushManager = pushMessagesTask;

		pushExecutor.submit(pushMessagesTask);
		pushExecutor.submit(pollMessagesTask);

		if (hitsExecutor.getActiveCount() == 0) {
			logger.info("Enqueuing snapshot manager task and snapshot uploader task in executor.");
			hitsExecutor.submit(HitsDataPollerTask.getInstance());
			hitsExecutor.submit(HitManager.getInstance());
		}
	}

	/**
	 * Does nothing for faces without hybrid storage or with a task already registered; the map
	 * check is repeated under the lock so concurrent callers create at most one task per face id.
	 * Scheduling happens outside the lock: the first run starts at once, and each later run begins
	 * 40,000 ms (40 s) after the previous one ends.
	 */
	protected void initHybridConnectionCheck(ServiceFace serviceFace) {
		if (!serviceFace.isHybridStorage()) {
			return;
		}

		final String serviceId = serviceFace.getServiceId();
		if (hybridStorageTasks.containsKey(serviceId)) {
			return;
		}

		HybridStorageStatusTask hybridStorageTask = null;
		synchronized (hybridStorageTasksLock) {
			if (hybridStorageTasks.containsKey(serviceId)) {
				return;
			}
			hybridStorageTask = new HybridStorageStatusTask(serviceFace);
			hybridStorageTasks.put(serviceId, hybridStorageTask);
		}

		hybridPingExecutor.scheduleWithFixedDelay(hybridStorageTask, 0,
				40000L,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Global hit, flash-hit and tiny-key, and voidlist settings apply only when present in the
	 * message; per-face settings reach known faces only and also start hybrid checks; throttling
	 * settings are always passed on, even when the message does not set them.
	 */
	private void handleInitialServiceSettings(
			final AppProto.PServiceFacelessSettings settings) {
		if (settings.hasHitSettings()) {
			HitManager.getInstance().updateSettings(settings.getHitSettings());
		}
		if (settings.hasSupportFlashHitAndTinyKey()) {
			HitManager.getInstance().setSupportFlashHitAndTinyKey(
					settings.getSupportFlashHitAndTinyKey());
		}
		if (settings.hasVoidlistFilters()) {
			FiltersManager.persistVoidlist(settings.getVoidlistFilters());
		}
		for (final AppProto.PServiceFaceSettings faceSettings : settings
				.getFacesList()) {
			final String serviceId = faceSettings.getServiceId();
			withFace(serviceId, new FaceInvoker<Object>() {
				public Object invoke(ServiceFace serviceFace) {
					serviceFace.settingsUpdated(faceSettings);
					initHybridConnectionCheck(serviceFace);
					return null;
				}

				public Object faceNotFound() {
					logger.warn(
							"Failed getting face for {}, skipping initial settings.",
							serviceId);
					return null;
				}
			});
		}
		ThrottlingManager.getInstance().settingsUpdated(
				settings.getThrottlingSettings());
	}

	public boolean hasSharedMemory() {
		return hasSharedMemory;
	}

	public void backendReportSystemInfo(ServiceProto.PSystemInfo systemInfo) {
		BackendInterface.get().reportSystemInfo(systemInfo);
	}

	/**
	 * Dropped with a log line until faces are initialized; after that both stats consumers receive
	 * the unsanitized stats.
	 */
	public void reportServiceStats(StatsProto.PServiceStats unsanitizedServiceStats) {
		if (!isFaceInitialized()) {
			logger.info("Aborting RSS: Not fully initialized.");
			return;
		}
		statsManager.reportServiceStats(unsanitizedServiceStats);
		plutoManager.reportServiceStats(unsanitizedServiceStats);
	}

	/**
	 * Forwards the request only when the inner request exists, names a service id, and that id is
	 * a known face.
	 */
	public void updateServiceRequests(
			TandemProto.PUpdateServiceRequests updateServiceRequests) {
		if (!updateServiceRequests.hasUpdateServiceRequestsRequest()) {
			logger.warn("Got empty update service requests.");
			return;
		}

		String serviceId = updateServiceRequests.getUpdateServiceRequestsRequest()
				.getServiceId();
		if (Strings.isNullOrEmpty(serviceId)) {
			logger.warn("Missing service id from update service requests message.");
			return;
		}
		if (!hasFace(serviceId)) {
			logger.info("Got update service requests for unsupported servic id {}.",
					serviceId);
			return;
		}
		PlutoRequestsDataManager.getInstance().updateRequests(
				updateServiceRequests.getUpdateServiceRequestsRequest());
	}

	/**
	 * Only known faces add an entry to the response; unknown ids are skipped with a warning. With
	 * onlyUpdateFaces true, hit and throttling settings are left untouched.
	 */
	public TandemProto.PServiceFacelessSettingsUpdatedResponse settingsUpdated(
			final AppProto.PServiceFacelessSettings settings,
			final boolean onlyUpdateFaces) {
		TandemProto.PServiceFacelessSettingsUpdatedResponse.Builder response = TandemProto.PServiceFacelessSettingsUpdatedResponse
				.newBuilder();

		for (final AppProto.PServiceFaceSettings faceSettings : settings
				.getFacesList()) {
			final String serviceId = faceSettings.getServiceId();
			AgentProto.PInternalFaceSettings internalFaceSettings = withFace(
					serviceId,
					new FaceInvoker<AgentProto.PInternalFaceSettings>() {
						public AgentProto.PInternalFaceSettings invoke(
								ServiceFace serviceFace) {
							serviceFace.settingsUpdated(faceSettings);
							initHybridConnectionCheck(serviceFace);
							return buildInternalFaceSettings(serviceFace,
									faceSettings);
						}

						public AgentProto.PInternalFaceSettings faceNotFound() {
							logger.warn(
									"Failed getting face for {}, skipping settings.",
									serviceId);
							return null;
						}
					});
			if (internalFaceSettings != null) {
				response.addSettings(internalFaceSettings);
			}
		}
		if (!onlyUpdateFaces) {
			if (settings.hasHitSettings()) {
				HitManager.getInstance()
						.updateSettings(settings.getHitSettings());
			}
			ThrottlingManager.getInstance().settingsUpdated(
					settings.getThrottlingSettings());
		}
		return response.build();
	}

	/**
	 * Starts from the face's id and adds each section only when its manager returns non-null.
	 * Dormant, pause and unpause settings all go through the same updateDormantSettings call.
	 */
	protected AgentProto.PInternalFaceSettings buildInternalFaceSettings(
			ServiceFace serviceFace,
			AppProto.PServiceFaceSettings faceSettings) {
		AgentProto.PInternalFaceSettings.Builder internalFaceSettings = AgentProto.PInternalFaceSettings
				.newBuilder().setCollectorId(serviceFace.getServiceId());
		AgentProto.PFilterSettings filterSettings = FiltersManager
				.updateFilters(serviceFace, faceSettings.getFiltersSettings());
		if (filterSettings != null) {
			internalFaceSettings.setFilterSettings(filterSettings);
		}
		ChronosProto.PChronosSettings chronosSettings = ChronosManager
				.updateChronosSettingsSafe(serviceFace, faceSettings);
		if (chronosSettings != null) {
			internalFaceSettings.setChronosSettings(chronosSettings);
		}
		ParallaxTimerProto.PParallaxTimerSettings parallaxTimerSettings = ParallaxManager
				.updateParallaxSettingsSafe(faceSettings);
		if (parallaxTimerSettings != null) {
			internalFaceSettings.setParallaxTimerSettings(parallaxTimerSettings);
		}
		AgentProto.PInternalPrioritizedEntryPoints prioritizedEntryPointsSettings = PrioritizedEntryPointsManager
				.updatePrioritizedEntryPoints(faceSettings);
		if (prioritizedEntryPointsSettings != null) {
			internalFaceSettings.setPrioritizedEntryPoints(prioritizedEntryPointsSettings);
		}
		AppProto.PServiceDormantSettings dormantSettings = ProcessIdentificationManager
				.getInstance().updateDormantSettings(
						faceSettings.getDormantSettings());
		if (dormantSettings != null) {
			internalFaceSettings.setDormantSettings(dormantSettings);
		}
		AppProto.PServiceDormantSettings pauseSettings =ProcessIdentificationManager
				.getInstance().updateDormantSettings(faceSettings.getPauseSettings());
		if (pauseSettings != null) {
			internalFaceSettings.setPauseSettings(pauseSettings);
		}

		AppProto.PServiceDormantSettings unPauseSettings = ProcessIdentificationManager
				.getInstance().updateDormantSettings(
				faceSettings.getUnPauseSettings());
		if (unPauseSettings != null) {
			internalFaceSettings.setUnPauseSettings(unPauseSettings);
		}

		AgentProto.PInternalIgnoredExceptions internalIgnoredExceptions = IgnoredExceptionsManager
				.updateIgnoredExceptions(faceSettings);
		if (internalIgnoredExceptions != null) {
			internalFaceSettings.setIgnoredExceptions(internalIgnoredExceptions);
		}
		return internalFaceSettings.build();
	}

	/**
	 * Versions are initialized first; registration later reads them and omits any that are still
	 * null. The shared memory flag is stored last.
	 */
	public void onTandemInitialLoad(String nativeVersion, boolean hasSharedMemory) {
		VersionManager.getInstance().initializeVersions(nativeVersion);
		SourceCodeManager.getInstance().initialize();
		CpuProfiler.getInstance().initialize();
		ClasspathSourceCodeScanner.initialize();
		DiskSpaceManager.getInstance().initialize();
		this.hasSharedMemory = hasSharedMemory;

	}

	public void onTandemFinalUnload() {
		logger.info("Bootstrap unloaded.");
	}

	/**
	 * Returns null on any backend failure, logging the requested sequence type.
	 */
	public SequenceProto.PSequence acquireSequence(
			SequenceProto.PSequenceRequest acquireSequence) {
		try {
			return BackendInterface.get().acquireSequence(acquireSequence);
		} catch (Exception e) {
			logger.error("Error acquiring sequence from backend (type: {}).",
					acquireSequence.getType(), e);
		}
		return null;
	}

	public String getBackendJarNonce() {
		return backendJarNonce;
	}

	/**
	 * Reads the published map without locking; returns null for unknown ids.
	 */
	public ServiceFace getFace(String serviceId) {
		return serviceFaces.get(serviceId);
	}

	/**
	 * Linear scan; when two faces share a name, whichever comes first in the map's iteration order
	 * is returned.
	 */
	public ServiceFace getFaceByName(String name) {
		for (ServiceFace serviceFace : serviceFaces.values()) {
			if (name.equals(serviceFace.getServiceName())) {
				return serviceFace;
			}
		}
		return null;
	}

	public boolean hasFace(String serviceId) {
		return getFace(serviceId) != null;
	}

	public <T> T withFace(String serviceId, FaceInvoker<T> invoker) {
		return withFace(getFace(serviceId), invoker);
	}

	/**
	 * Sets the face id as the logging tag only while the invoker runs; the finally block clears it
	 * even when invoke throws. A null face goes straight to faceNotFound with no tag set.
	 */
	public <T> T withFace(ServiceFace serviceFace, FaceInvoker<T> invoker) {
		if (serviceFace != null) {
			try {
				LogManager.setLoggerFace(serviceFace.getServiceId());
				return invoker.invoke(serviceFace);
			} finally {
				LogManager.clearLoggerFace();
			}
		} else {
			return invoker.faceNotFound();
		}
	}

	public Collection<String> allFaceIds() {
		return allFaceIds(false);
	}

	/**
	 * Unsorted returns the live key view of the map published at call time; because this class
	 * swaps in new maps rather than changing them, later additions do not show up in it. Sorted
	 * copies the ids into a TreeSet.
	 */
	public Collection<String> allFaceIds(boolean sorted) {
		if (!sorted) {
			return serviceFaces.keySet();
		} else {
			return Sets.newTreeSet(serviceFaces.keySet());
		}
	}

	public Collection<ServiceFace> allFaces() {
		return allFaces(false);
	}

	/**
	 * Sorted copies the faces into a TreeSet ordered by service id; ids are unique map keys, so no
	 * face is lost to comparator ties.
	 */
	public Collection<ServiceFace> allFaces(boolean sorted) {
		if (!sorted) {
			return serviceFaces.values();
		} else {
			Collection<ServiceFace> result = Sets
					.newTreeSet(new Comparator<ServiceFace>() {
						public int compare(ServiceFace face1, ServiceFace face2) {
							return face1.getServiceId().compareTo(
									face2.getServiceId());
						}
					});
			result.addAll(serviceFaces.values());
			return result;
		}
	}

	/**
	 * Callback for withFace: invoke runs with the face's logging tag set, and faceNotFound runs
	 * when the lookup yields null.
	 */
	public static interface FaceInvoker<T> {
		T invoke(ServiceFace serviceFace);

		T faceNotFound();
	}

	/**
	 * Immutable pair of credentials; loadRegistrationParams always sets exactly one of them and
	 * leaves the other null.
	 */
	static class RegistrationParams {

		final String token;
		final ServiceKey serviceKey;

		private RegistrationParams(String token, ServiceKey serviceKey) {
			this.token = token;
			this.serviceKey = serviceKey;
		}

		static RegistrationParams of(String token, ServiceKey serviceKey) {
			return new RegistrationParams(token, serviceKey);
		}
	}
}
