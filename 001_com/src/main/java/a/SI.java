/*
 * Turns serialized protobuf requests from native code into calls on the service's managers and
 * returns a serialized protobuf response. The public entry point parses a PTandemNativeRequest,
 * and a switch on its type picks a handler. Most handlers take one sub-message out of the request
 * and pass it to a singleton manager or a static utility. Only some handlers set a field on the
 * shared response builder; every other type gets back an empty response. When verbose memory usage
 * is configured, each call is also recorded in a shared buffer of thread names and request sizes,
 * which is written to the log on every twentieth call.
 */
package a;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.classgenerator.NoppedClassGenerator;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.daemontasks.DaemonTasksUtil;
import com.welbezo.bugtale.service.diag.DiagnosticsManager;
import com.welbezo.bugtale.service.diag.FatalityReporter;
import com.welbezo.bugtale.service.dotnet.MetadataFilesManager;
import com.welbezo.bugtale.service.intf.ServiceInterfaceHelper;
import com.welbezo.bugtale.service.intf.bridge.ServiceBridge;
import com.welbezo.bugtale.service.manager.CyclopsManager;
import com.welbezo.bugtale.service.manager.DiskSpaceManager;
import com.welbezo.bugtale.service.manager.FileCleanManager;
import com.welbezo.bugtale.service.manager.PeriodicStatsManager;
import com.welbezo.bugtale.service.manager.ProcessManager;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.ServiceStatsManager;
import com.welbezo.bugtale.service.manager.SettingsManager;
import com.welbezo.bugtale.service.manager.classpath.ApplicationsManager;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.manager.hits.HitManager;
import com.welbezo.bugtale.service.manager.log.AgentLogManager;
import com.welbezo.bugtale.service.manager.log.DumpManager;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.sourcecode.ClasspathSourceCodeScanner;
import com.welbezo.bugtale.service.sourcecode.SourceAttachManager;
import com.welbezo.bugtale.service.sourcecode.SourceCodeManager;
import com.welbezo.bugtale.service.storage.StorageUtil;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.messages.DaemonTasksProto;
import com.welbezo.common.messages.ProcessReportProto;
import com.welbezo.common.messages.SequenceProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.timing.Lapwatch;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface of the service for interaction with native CPP.
 * <p>
 * Contains protobuf TandemRequest/Response handling from/to native CPP.
 */
public class SI {
  
  static {
    // Runs once when the class is initialized, so the helper is set up before the first request
    // reaches m.
    ServiceInterfaceHelper.init();
  }
  
  /**
   * Used only to guard the lazy creation of the logger in getLogger.
   */
  private static final Object loggerLock = new Object();
  /**
   * Volatile so that the unlocked null check in getLogger sees a logger that another thread has
   * fully published.
   */
  private static volatile Logger logger;
  
  /**
   * Collects "(thread: size) " entries between flushes. It is read and written only inside
   * synchronized(threads), which also guards siCallCounter.
   */
  private static final StringBuilder threads = new StringBuilder();
  /**
   * Counts recorded calls and is never reset, so the modulo test in aggregateStats fires on every
   * twentieth call. It is changed only while holding the threads lock.
   */
  private static int siCallCounter = 0;
  /**
   * Number of recorded calls between two log lines of thread statistics.
   */
  private static final int SI_PRINT_INTERVAL = 20;
  
//
// API Methods
//

  /**
   * Handle Tandem native requests.
   *
   * @param requestBytes Serialized protobuf message.
   * @return Serialized protobuf message with response.
   */
  public static byte[] m(byte[] requestBytes) throws Throwable {
    // The statistics step runs before parsing, so bytes that fail to parse are still counted. Any
    // Throwable from parsing or handling is logged here and then rethrown unchanged, so the native
    // caller still sees the failure.
    try {
      aggregateStats(requestBytes);
      final TandemProto.PTandemNativeRequest request =
          TandemProto.PTandemNativeRequest.parseFrom(requestBytes);
      TandemProto.PTandemNativeResponse response = handleNativeRequest(request);
      return response.toByteArray();
    } catch (Throwable e) {
      getLogger().error("Error handling native/Java request", e);
      throw e;
    }
  }

  /**
   * Records the calling thread and request size, and logs the batch once every SI_PRINT_INTERVAL
   * calls. Any error is swallowed so that gathering statistics can never stop a request from being
   * handled.
   */
  private static void aggregateStats(byte[] requestBytes) {
    // Returns before touching shared state unless verbose memory usage is configured, so the
    // buffer and counter stay idle otherwise.
    if (!ServiceConfigHelper.isVerboseMemoryUsage()) return; // No print for this
    try {
      final String threadName = Thread.currentThread().getName();
      // One lock covers the append, the increment and the flush, so concurrent callers cannot
      // interleave entries or flush the same batch twice.
      synchronized(threads) {
        threads
            .append("(")
            .append(threadName)
            .append(": ")
            .append(requestBytes.length)
            .append(") ");
        ++siCallCounter;

        // For example, on call 40, 40 % 20 is 0 and the buffer is logged; on call 41 the method
        // returns here and the new entry waits for call 60.
        if ((siCallCounter % SI_PRINT_INTERVAL) != 0) {
          return;
        }

        getLogger().warn("SI threads: [" + threads.toString() + "]");
          // Empties the buffer after logging, so each warning lists only the calls made since the
          // previous one.
          threads.setLength(0);
      }
    } catch(Throwable e) {
      // Logging the failure may itself throw; the inner catch keeps that from escaping into
      // request handling.
      try {
        getLogger().error("Error reporting SI threads info.", e);
      } catch(Throwable e2) {
        // ignore
      }
    }
  }

  /**
   * Builds a fresh response for each request. A handler that has a result writes its own field
   * into the builder; types with a bare break return an empty response. Exceptions from handlers
   * propagate to m.
   */
  private static TandemProto.PTandemNativeResponse handleNativeRequest(TandemProto.PTandemNativeRequest request)
      throws Throwable {
    TandemProto.PTandemNativeResponse.Builder response = TandemProto.PTandemNativeResponse.newBuilder();
		// Each case calls exactly one handler or does nothing. The handler's own comment says
		// which manager receives the data and whether the response is filled.
		switch (request.getType()) {
			case ON_TANDEM_INITIAL_LOAD: handleOnTandemInitialLoad(request); break;
			case ON_TANDEM_MIDLIFE_UNLOAD: break;
			case ON_TANDEM_MIDLIFE_LOAD: break;
			case SET_BRIDGE_NATIVE_INTERFACE: handleSetBridgeNativeInterface(request); break;
			case SET_SERVICE_NAME: handleSetServiceName(request); break;
			case REGISTER_SERVICE: handleRegisterService(request, response); break;
			case UPDATE_FACES: handleUpdateFaces(request, response); break;
			case REGISTER_AGENT: handleRegisterAgent(request, response); break;
			case LOAD_CLASSPATH_DATAS: handleLoadClasspathDatas(request); break;
			case LOG_INIT: handleLogInit(request); break;
			case LOG: handleLog(request); break;
			case UPDATE_CLASSPATH: handleUpdateClasspath(request, response); break;
			case ADD_HIT: handleAddHit(request); break;
			case ADD_TINY_KEY: handleAddTinyKey(request); break;
			case ADD_FLASH_HIT_AND_TINY_KEY: handleAddFlashHitAndTinyKey(request); break;
			case SERVICE_SETTINGS_UPDATED: break;
			case UPDATE_RUNNING_APPLICATIONS: handleUpdateRunningApplications(request); break;
			case GET_INTERNAL_RECORDING_DATA: break;
			case REQUESTS_TO_INTERNAL: break;
			case REPORT_FACELESS_PROCESSES: handleReportFacelessProcesses(request); break;
			case GET_SOURCE_CODE: handleGetSourceCode(request); break;
			case ADD_SOURCE_REPOSITORY: handleAddSourceRepository(request); break;
			case REPORT_SERVICE_STATS: handleReportServiceStats(request); break;
			case ON_TANDEM_FINAL_UNLOAD: handleOnTandemFinalUnload(); break;
			case REPORT_FATALITY: handleReportFatality(request); break;
			case CHECK_SECRET_KEY: handleCheckSecretKey(response); break;
			case GET_METHOD_CHECKSUM: break;
			case REPORT_APP_CONTEXT_STACKS: break;
			case LOG_AGENT_INSPECTION: break;
			case REPORT_PROCESSES: break;
			case ADD_LOADED_CLASS: break;
			case HAS_NEW_LOADED_CLASS: break;
			case RESET_NEW_LOADED_CLASS: resetSeenNewClass(); break;
			case UPLOAD_LOGS: handleUploadLogs(request); break;
			case MULTIPLE_LOG: handleMultipleLogs(request); break;
			case UNINITIALIZE: handleUninitialize(); break;
			case REPORT_SYSTEM_INFO: handleReportSystemInfo(request); break;
			case AGENT_DEAD_NOTIFICATION: handleAgentDeadNotify(request); break;
			case REPORT_DAEMON_DIAGNOSTICS: handleReportDaemonDiagnostics(request); break;
			case ADD_LOADED_CLASSES: addLoadedClasses(request, response); break;
			case ADD_AGENT: handleAddAgent(request); break;
			case ADD_CLASSES_LOCATIONS: addClassesLocations(request); break;
			case SET_AGENT_SOURCES: setAgentSources(request); break;
			case INIT_ZEUS_MANAGER: initializeZeusManager(request); break;
			case REVIVE_AGENT_CACHE: handleReviveAgentCache(request); break;
			case CLOSE_AGENT_CACHE: handleCloseAgentCache(request); break;
			case DELETE_FROM_STORAGE: handleDeleteFromStorage(request); break;
			case CLEAR_SOURCE_CACHE: handleClearSourceCache(request); break;
			case CAN_PERFORM_DAEMON_TASK_REQUEST: handleCanPerformDaemonTaskRequest(request); break;
			case PERFORM_DAEMON_TASK_REQUESTS: handlePerformDaemonTaskRequests(request); break;
			case ACQUIRE_SEQUENCE: handleAcquireSequence(request, response); break;
			case AGENT_MEMORY_LOGGING_ENABLED: handleAgentMemoryLogging(response); break;
			case UPDATE_SERVICE_REQUESTS: handleUpdateServiceRequests(request); break;
			case RESET_SNAPSHOTS_REQUEST: handleResetSnapshotRequest(request); break;
			case NEW_CYCLOPS_BATCH: handleNewCyclopsBatch(request); break;
			case CLEAN_MEMORY_CLASSES: break;
			case INTERNAL_PERIODIC_STATS: handlePeriodicStats(request); break;
			case FACELESS_SETTINGS_UPDATED: handleServiceSettingsUpdated(request, response); break;
			case ADD_FLASH_HIT: break;
			case CAN_WRITE_FILE: handleCanWriteFile(request, response); break;
			case UPDATE_AGENTS_CLASS_CHECKSUM: handleUpdateAgentsClassChecksum(request, response); break;
			case GENERATE_NOPPED_CLASSES: handleGenerateNoppedClasses(request); break;
			case SILVER_NAMER_SYMBOL_HASHES: break;
			case DOTNET_METADATA_FILE: handleDotnetMetaDataFile(request); break;
			case JAR_SEGMENTS_UPDATED: break;
			// Reached for request types not listed above. The exception carries the type's name
			// and is logged and rethrown by m.
			default:
			  throw new UnsupportedOperationException(request.getType().name());
		}
    return response.build();
	}
	
  /**
   * Forwards the native version string and the shared-memory flag from the initial-load message to
   * the service manager.
   */
  private static void handleOnTandemInitialLoad(TandemProto.PTandemNativeRequest request) {
      final String nativeVersion =  request.getOnTandemInitialLoad().getNativeVersion();
      final boolean hasSharedMemory = request.getOnTandemInitialLoad().getHasSharedMemory();
      ServiceManager.getInstance().onTandemInitialLoad(nativeVersion, hasSharedMemory);
  }
  
  private static void handleOnTandemFinalUnload() {
      ServiceManager.getInstance().onTandemFinalUnload();
  }

  /**
   * The native interface pointer arrives as a long and is handed to ServiceBridge without being
   * changed.
   */
  private static void handleSetBridgeNativeInterface(TandemProto.PTandemNativeRequest request) {
    final long nativeIntfPtr = request.getSetBridgeNativeInterface().getNativeIntfPtr();
    ServiceBridge.setNativeInterface(nativeIntfPtr);
  }
  
  private static void handleSetServiceName(TandemProto.PTandemNativeRequest request) {
    final String serviceName = request.getSetServiceName().getServiceName();
    ServiceManager.getInstance().setServiceName(serviceName);
  }

  /**
   * Registers the service from the enclosed process report, passing true as the first argument.
   * The register-service field is always set on the response, but it carries a result only when
   * the manager returns one.
   */
  private static void handleRegisterService(TandemProto.PTandemNativeRequest request,
                                            TandemProto.PTandemNativeResponse.Builder response) {
    final ProcessReportProto.PFacelessProcessReport processReport = request.getRegisterService().getProcessReport();
    TandemProto.PRegisterServiceResponse.Builder regResponse =
        TandemProto.PRegisterServiceResponse.newBuilder();
    ServiceServletProto.PRegisterFacelessServiceResult result =
        ServiceManager.getInstance().registerService(true, processReport);
    // When the manager returns null, the result field stays unset, so the native side can tell a
    // failed registration from a successful one by checking whether the result is present.
    if (result != null) {
      regResponse.setResult(result);
    }
    response.setRegisterService(regResponse);
  }

  /**
   * Asks the service manager to update the faces of the given service pid, and copies every face
   * it returns as added into the response.
   */
  private static void handleUpdateFaces(TandemProto.PTandemNativeRequest request,
                                        TandemProto.PTandemNativeResponse.Builder response) {
    final long servicePid = request.getUpdateFaces().getServicePid();
    final Collection<ServiceProto.PFullFaceData> addedFaces =
        ServiceManager.getInstance().updateFaces(servicePid);
    response.setUpdateFacesResponse(TandemProto.PUpdateFacesResponse
        .newBuilder()
        .addAllAddedFaces(addedFaces));
  }

  /**
   * The service manager builds the whole register-agent response; it is copied into the tandem
   * response as is.
   */
  private static void handleRegisterAgent(TandemProto.PTandemNativeRequest request,
                                          TandemProto.PTandemNativeResponse.Builder response) {
    TandemProto.PRegisterAgentResponse registerAgentResponse =
        ServiceManager.getInstance().registerAgent(request.getRegisterAgent());
    response.setRegisterAgent(registerAgentResponse);
  }

  /**
   * Follows the same pattern as registration: the sequence is set on the response only when the
   * manager returns a non-null one.
   */
  private static void handleAcquireSequence(TandemProto.PTandemNativeRequest request,
                                            TandemProto.PTandemNativeResponse.Builder response) {
    TandemProto.PAcquireSequenceResponse.Builder seqResponse =
        TandemProto.PAcquireSequenceResponse.newBuilder();
    SequenceProto.PSequence sequence =
        ServiceManager.getInstance().acquireSequence(request.getAcquireSequence().getRequest());
    if (sequence != null) {
      seqResponse.setResult(sequence);
    }
    response.setAcquireSequence(seqResponse.build());
  }

  /**
   * An IOException from loading the classpath data is not caught here; it passes through the
   * dispatcher to m, which logs it and rethrows it.
   */
  private static void handleLoadClasspathDatas(TandemProto.PTandemNativeRequest request) throws IOException {
    final AgentProto.PClasspathsOnline classpaths = request.getLoadClasspathDatas().getClasspaths();
    ClasspathsManager.getInstance().loadClasspathDatas(classpaths);
  }
  
  /**
   * Copies every field of the log-init message into LogManager.initLog.
   */
  private static void handleLogInit(TandemProto.PTandemNativeRequest request) {
    TandemProto.PLogInitRequest logInit = request.getLogInit();
    String fileName = logInit.getFileName();
    String agentsFolder = logInit.getAgentsFolder();
    boolean toConsole = logInit.getToConsole();
    long servicePid = logInit.getServicePid();
    String serviceLogSize = logInit.getServiceLogSize();
    boolean mecLog = logInit.getMecLog();
    LogManager.initLog(fileName, agentsFolder, toConsole, servicePid, serviceLogSize, mecLog);
  }
  
  private static void handleLog(TandemProto.PTandemNativeRequest request) {
    handleLog(request.getLog());
  }
  
  /**
   * Handles each batched log entry in list order through the same per-entry path as a single LOG
   * request.
   */
  private static void handleMultipleLogs(TandemProto.PTandemNativeRequest request) {
    List<TandemProto.PLogRequest> logs = request.getMultipleLog().getLogsList();
    for (TandemProto.PLogRequest log : logs) {
      handleLog(log);
    }
  }
  
  /**
   * Sends one log entry either to the service log or to the backend logger, depending on its
   * target. A target other than the two listed matches no case, and the entry is dropped.
   */
  private static void handleLog(TandemProto.PLogRequest log) {
    String str = log.getStr();
    int priority = log.getPriority();
    TandemProto.PLogRequestTarget target = log.getTarget();
    // Checking hasAdminSubject means an absent subject reaches the backend logger as null, not as
    // the protobuf default value.
    String adminSubject = log.hasAdminSubject() ? log.getAdminSubject() : null;
    switch (target) {
      case TARGET_SERVICE:
        LogManager.log(str, priority);
        break;
      case TARGET_BACKEND:
        // The backend logger receives null as its third argument and the optional admin subject as
        // its fourth.
        LogManager.getBackendLogger().log(str, priority, null, adminSubject);
        break;
    }
  }
  
  /**
   * Replaces the service id in the reported system info with the service manager's main service id
   * before forwarding it to the backend.
   */
  private static void handleReportSystemInfo(TandemProto.PTandemNativeRequest request) {
    final ServiceProto.PSystemInfo systemInfo = request.getReportSystemInfo().getSystemInfoReport().toBuilder()
            .setServiceId(ServiceManager.getInstance().getMainServiceId())
            .build();
    ServiceManager.getInstance().backendReportSystemInfo(systemInfo);
  }
  
  /**
   * An agent's death is handled in two places: hits are marked by agent key, and agent logs are
   * handled by agent pid.
   */
  private static void handleAgentDeadNotify(TandemProto.PTandemNativeRequest request) {
    TandemProto.PNotifyAgentDeath notifyAgentDeath = request.getNotifyAgentDeath();
    
    HitManager.getInstance().markDeadAgent(notifyAgentDeath.getAgentKey());
    AgentLogManager.handleDeadAgent(notifyAgentDeath.getAgentPid());
  }
	
  /**
   * Passes the update request to ClasspathsManager and wraps its results in the update-classpath
   * response. When there are no results, the response is still set, with an empty result list.
   */
  private static void handleUpdateClasspath(TandemProto.PTandemNativeRequest request,
                                            TandemProto.PTandemNativeResponse.Builder response) {
		TandemProto.PUpdateClasspathRequest ucRequest = request.getUpdateClasspath();
		Collection<AgentProto.PInternalUpdateClasspathResult> ucResults =
				ClasspathsManager.getInstance().updateClasspath(ucRequest);
		
		TandemProto.PUpdateClasspathResponse.Builder ucResponse =
      TandemProto.PUpdateClasspathResponse.newBuilder();
		// Results are added only when CollectionUtil.safeIsEmpty reports the collection non-empty,
		// so addAllResults is never called with an empty collection.
		if (!CollectionUtil.safeIsEmpty(ucResults)) {
      ucResponse.addAllResults(ucResults);
    }
		response.setUpdateClasspath(ucResponse.build());
	}
	
  private static void handleAddHit(TandemProto.PTandemNativeRequest request) {
		AgentProto.PInternalAddHit ahRequest = request.getAddHit().getRequest();
		HitManager.getInstance().addHit(ahRequest);
	}
	
  private static void handleAddTinyKey(TandemProto.PTandemNativeRequest request) {
		AgentProto.PAddTinyKey atkRequest =
        request.getAddTinyKey().getRequest();
		HitManager.getInstance().addTinyKey(atkRequest);
	}
	
  /**
   * The flash hit and the tiny key are both optional. Whichever one is absent from the message is
   * passed to the hit manager as null, together with the service id.
   */
  private static void handleAddFlashHitAndTinyKey(TandemProto.PTandemNativeRequest request) {
		final TandemProto.PAddFlashHitAndTinyKeyRequest afhtk = request.getAddFlashHitAndTinyKey();
		final AgentProto.PInternalAddFlashHit afh = afhtk.hasFlashHit()
        ? request.getAddFlashHitAndTinyKey().getFlashHit() : null;
		final AgentProto.PAddTinyKey atk = afhtk.hasTinyKey()
        ? request.getAddFlashHitAndTinyKey().getTinyKey() : null;
		HitManager.getInstance().addFlashHitAndTinyKey(afhtk.getServiceId(), afh, atk);
	}
	
  /**
   * The service manager is told about new settings in every case. SettingsManager stores them only
   * when the request does not say onlyUpdateFaces, and it does so after the service manager has
   * built the response.
   */
  private static void handleServiceSettingsUpdated(
      TandemProto.PTandemNativeRequest request,
      TandemProto.PTandemNativeResponse.Builder response) {
		final AppProto.PServiceFacelessSettings settings =
        request.getServiceFacelessSettingsUpdated().getSettings();
		final boolean onlyUpdateFaces = request.getServiceFacelessSettingsUpdated().getOnlyUpdateFaces();
		final TandemProto.PServiceFacelessSettingsUpdatedResponse updateResponse =
        ServiceManager.getInstance().settingsUpdated(settings, onlyUpdateFaces);
		if (!onlyUpdateFaces) {
      SettingsManager.getInstance().setSettings(settings);
    }
		response.setServiceFacelessSettingsUpdated(updateResponse);
	}
	
  private static void handleUpdateRunningApplications(TandemProto.PTandemNativeRequest request) {
		TandemProto.PUpdateRunningApplicationsRequest ura = request.getUpdateRunningApplications();
		ApplicationsManager.getInstance().updateRunningApplications(ura.getAppsList());
	}
	
  private static void handleReportFacelessProcesses(TandemProto.PTandemNativeRequest request) {
		final ProcessReportProto.PFacelessProcessReport processReport =
        request.getReportFacelessProcesses().getProcessReport();
		// Continues the timing carried in the process report, and records a lap named "si" as the
		// report is handed on, so the report's timings include the moment it passed through here.
		final Lapwatch lapwatch = new Lapwatch(processReport.getLapwatch());
		lapwatch.lap("si");
		ProcessManager.getInstance().reportProcesses(processReport, lapwatch);
	}
	
  private static void handleGetSourceCode(TandemProto.PTandemNativeRequest request) {
		final ServicePushProto.PGetSourceCode req = request.getGetSourceCode().getRequest();
		SourceCodeManager.getInstance().getSourceCode(req);
	}
	
  /**
   * Handles three cases in order. If an agent pid is present, the repositories are populated for
   * that agent only. Otherwise the remove flag decides whether each listed repository is removed
   * from, or added to, the source code manager.
   */
  private static void handleAddSourceRepository(TandemProto.PTandemNativeRequest request) {
	  final TandemProto.PAddScmRepositoryRequest req = request.getAddSourceRepository();
    final ServicePushProto.PAddSourceRepository addSourceRepository = req.getRequest();
	  if (req.hasAgentPid()) {
      AgentPid agentPid =  new AgentPid(req.getAgentPid());
	    SourceAttachManager.getInstance().populateScmRepository(agentPid, addSourceRepository.getSourceRepositoryList());
    } else if (addSourceRepository.getRemove()) {
	    addSourceRepository.getSourceRepositoryList().forEach(
	        pScmRepository -> SourceCodeManager.getInstance().removeScmRepository(pScmRepository));
	  } else {
	    addSourceRepository.getSourceRepositoryList().forEach(
          pScmRepository -> SourceCodeManager.getInstance().addScmRepository(pScmRepository));
	  }
	}
	
  /**
   * Uploads the service's logs, then its dumps, then cleans files. The order lets the cleanup run
   * only after both uploads have been started.
   */
  private static void handleUploadLogs(TandemProto.PTandemNativeRequest request) {
		final int servicePid = request.getUploadLogs().getPid();
		final boolean force = request.getUploadLogs().getForce();
		LogManager.uploadLogs(servicePid, force);
		DumpManager.uploadDumps(servicePid);
		FileCleanManager.cleanFiles();
	}
	
  private static void handleReportDaemonDiagnostics(TandemProto.PTandemNativeRequest request) {
		final ServicePushProto.PReportDaemonDiagnostics rddRequest =
        request.getReportDaemonDiagnostics().getRequest();
		final ServiceProto.PDaemonDiagnostics partialDaemonDiag =
        request.getReportDaemonDiagnostics().getPartialDaemonDiagnostics();
		DiagnosticsManager.getInstance().reportDaemonDiagnostics(rddRequest, partialDaemonDiag);
	}
	
  private static void handleReportServiceStats(TandemProto.PTandemNativeRequest request) {
		ServiceManager.getInstance().reportServiceStats(request.getReportServiceStats().getStats());
	}
	
  /**
   * Creates a new reporter on the backend logger for each fatality, and passes it the agent pid,
   * service id and crash report path from the request.
   */
  private static void handleReportFatality(TandemProto.PTandemNativeRequest request) {
		final TandemProto.PReportFatalityRequest reportFatality = request.getReportFatality();
		AgentPid agentPid = new AgentPid(reportFatality.getAgentPid());
		String serviceId = reportFatality.getServiceId();
		String crashReportPath = reportFatality.getCrashReportPath();
		
		FatalityReporter fatalityReporter = new FatalityReporter(LogManager.getBackendLogger());
		fatalityReporter.reportFatality(agentPid, serviceId, crashReportPath);
	}
	
  /**
   * Reports whether the service manager accepts its registration parameters; no field of the
   * request is read.
   */
  private static void handleCheckSecretKey(TandemProto.PTandemNativeResponse.Builder response) {
		final TandemProto.PCheckSecretKeyResponse.Builder cskResponse =
        TandemProto.PCheckSecretKeyResponse.newBuilder();
		final boolean isValid = ServiceManager.getInstance().checkRegistrationParams();
		cskResponse.setValid(isValid);
		response.setCheckSecretKey(cskResponse.build());
	}
	
  /**
   * Asks the disk space manager whether a file of the given name and size may be written, and
   * returns its answer as a boolean.
   */
  private static void handleCanWriteFile(
      TandemProto.PTandemNativeRequest request,
      TandemProto.PTandemNativeResponse.Builder response) {
	  TandemProto.PCanWriteFileRequest requestProto = request.getCanWriteFile();
	  String fileName = requestProto.getFileName();
	  long fileSize = requestProto.getFileSize();
	  final boolean result = DiskSpaceManager.getInstance().canWriteFile(fileName, fileSize);
	  response.setCanWriteFile(TandemProto.PCanWriteFileResponse.newBuilder().setResult(result).build());
	}

  /**
   * Adds the batch of classes loaded by one agent, and reports in the response whether ZeusManager
   * saw any new class.
   */
  private static void addLoadedClasses(
      TandemProto.PTandemNativeRequest request,
      TandemProto.PTandemNativeResponse.Builder response) {
    TandemProto.PAddLoadedClasses loadedClasses = request.getAddLoadedClasses();
    boolean isNew = ZeusManager.getInstance()
        .addClasses(new AgentPid(loadedClasses.getAgentPid()), loadedClasses.getBatch());
    response.setLoadedClasses(TandemProto.PLoadedClassesResult
        .newBuilder()
        .setIsNewClass(isNew)
        .build());
  }

  private static void resetSeenNewClass() {
    ZeusManager.getInstance().resetSeenNewClass();
  }

	/**
	 * Links the agent pid to its collector id in ZeusManager. setAgentSources later depends on
	 * that id to accept sources for the agent.
	 */
	private static void handleAddAgent(TandemProto.PTandemNativeRequest request) {
    AgentPid agentPid =  new AgentPid(request.getAddAgent().getPid());
    String collectorId = request.getAddAgent().getCollectorId();
    ZeusManager.getInstance().addAgent(agentPid, collectorId);
	}
	
  private static void handleReviveAgentCache(TandemProto.PTandemNativeRequest request) {
    AgentPid agentPid =  new AgentPid(request.getReviveAgentCache().getPid());
    ZeusManager.getInstance().reviveAgentCache(agentPid);
  }

  private static void handleCloseAgentCache(TandemProto.PTandemNativeRequest request) {
    AgentPid agentPid =  new AgentPid(request.getCloseAgentCache().getPid());
    ZeusManager.getInstance().closeAgentCache(agentPid);
  }
	
  private static void addClassesLocations(TandemProto.PTandemNativeRequest request) {
    final TandemProto.PAddClassesLocations addClassesLocations = request.getAddClassesLocations();
    AgentPid agentPid =
        new AgentPid(addClassesLocations.getPid());
    List<AgentProto.PClassLocation> classes =
        addClassesLocations.getClasses().getClassesList();
    ZeusManager.getInstance().addClassesLocations(agentPid, classes);
	}
	
  /**
   * Records where an agent's sources and classpath entries live and schedules a scan of them. The
   * agent must already have a collector id in ZeusManager; if not, the request is logged and
   * ignored.
   */
  private static void setAgentSources(TandemProto.PTandemNativeRequest request) {
    final TandemProto.PSetAgentSources agentSources = request.getSetAgentSources();
    final AgentPid agentPid = new AgentPid(agentSources.getPid());

    final String agentCollectorId = ZeusManager.getInstance().getCollectorId(agentPid);
    if (Strings.isNullOrEmpty(agentCollectorId)) {
      getLogger().warn("Can't set agent {} sources, missing collector id.", agentPid);
      return;
    }
    
    // Both separator styles are converted to File.separator, and the set removes duplicates that
    // differ only in separators. On Unix "src\main/java" becomes "src/main/java"; on Windows it
    // becomes "src\main\java".
    Set<String> normalizedSourceLocations = Sets.newHashSet();
    for (String sourceLocation : agentSources.getSourceLocationsList()) {
      normalizedSourceLocations.add(
          sourceLocation.replace("\\", File.separator).replace("/", File.separator));
    }
    
    getLogger().info("agent source locations: {}, agentPid: {}", normalizedSourceLocations, agentPid);
    Set<String> classpathLocations = Sets.newHashSet(agentSources.getClasspathLocationsList());
    // The scan is registered even when there are no source locations, so classpath locations are
    // still scanned.
    ClasspathSourceCodeScanner.addScan(agentCollectorId, agentPid, normalizedSourceLocations, classpathLocations);
    
    // Source locations are stored in ZeusManager only when at least one was given, so an empty
    // request does not overwrite earlier locations with an empty set.
    if (!normalizedSourceLocations.isEmpty()) {
      ZeusManager.getInstance().setSourceLocations(agentPid, normalizedSourceLocations);
    }
  }

  /**
   * Sets up the ZeusManager instance from the initialization data. The other Zeus handlers here
   * use getInstance and expect this to have run.
   */
  private static void initializeZeusManager(TandemProto.PTandemNativeRequest request) {
	  TandemProto.PZeusInitialization zeusInitData = request.getZeusInitData();
    ZeusManager.initInstance(zeusInitData);
  }
	
  private static void handleDeleteFromStorage(TandemProto.PTandemNativeRequest request) {
    final TandemProto.PDeleteFromStorage deleteFromStorage = request.getDeleteFromStorage();
    final ServicePushProto.PStorageDeleteRequest deleteRequest = deleteFromStorage.getDeleteRequest();
    StorageUtil.handleHybridStorageDelete(deleteRequest);
  }
	
  private static void handleClearSourceCache(TandemProto.PTandemNativeRequest request) {
    TandemProto.PClearSourceCache clearSourceCache = request.getClearSourceCache();
    ServicePushProto.PClearSourceCacheRequest clearRequest = clearSourceCache.getClearRequest();
    ZeusManager.getInstance().clearSourceCache(clearRequest);
  }
	
  /**
   * The answer is sent to the backend through BackendInterface; the tandem response stays empty.
   */
  private static void handleCanPerformDaemonTaskRequest(TandemProto.PTandemNativeRequest request) {
		final DaemonTasksProto.PCanPerformDaemonTaskRequest canPerformRequest =
        request.getCanPerformDaemonTaskRequest();
		final DaemonTasksProto.PCanPerformDaemonTaskResponse canPerformResponse =
        DaemonTasksUtil.handleCanPerformDaemonTaskRequest(canPerformRequest);
		BackendInterface.get().sendCanPerformDaemonTaskResponse(canPerformResponse);
	}

	/**
	 * Runs the daemon task requests only when they are addressed to this daemon. For example, if
	 * the target uuid differs from the service manager's uuid, the method returns and nothing is
	 * sent to the backend.
	 */
	private static void handlePerformDaemonTaskRequests(TandemProto.PTandemNativeRequest request) {
		final DaemonTasksProto.PPerformDaemonTaskRequests performDaemonTaskRequests =
        request.getPerformDaemonTaskRequests();
		final String daemonUuid = ServiceManager.getInstance().getDaemonUuid();
		final String targetDaemonUuid = performDaemonTaskRequests.getTargetDaemonUuid();
		if (!daemonUuid.equals(targetDaemonUuid)) {
      return;
    }
		final DaemonTasksProto.PPerformDaemonTaskResponses daemonTaskResponses =
        DaemonTasksUtil.handlePerformDaemonTaskRequests(performDaemonTaskRequests);
		BackendInterface.get().sendPerformDaemonTaskResponses(daemonTaskResponses);
	}

  private static void handleNewCyclopsBatch(TandemProto.PTandemNativeRequest request) {
    final TandemProto.PNewCyclopsBatch cyclopsDataCollected = request.getNewCyclopsBatch();
    CyclopsManager.getInstance().handleCyclopsBatch(cyclopsDataCollected.getBatch());
	}
	
  private static void handlePeriodicStats(TandemProto.PTandemNativeRequest request) {
    final TandemProto.PInternalPeriodicStats periodicStatsCollected = request.getPeriodicStats();
    PeriodicStatsManager.getInstance().newPeriodicStats(periodicStatsCollected);
	}

  /**
   * Reads the agent memory logging setting from the configuration on every call, so the answer
   * follows the current configuration.
   */
  private static void handleAgentMemoryLogging(TandemProto.PTandemNativeResponse.Builder response) {
    TandemProto.PAgentMemoryLoggingResult result = TandemProto.PAgentMemoryLoggingResult.newBuilder()
        .setEnabled(ServiceConfigHelper.isAgentMemoryLogging())
        .build();

    response.setAgentMemoryLogging(result);
  }
	
  private static void handleUpdateServiceRequests(TandemProto.PTandemNativeRequest request) {
    ServiceManager.getInstance().updateServiceRequests(request.getUpdateServiceRequests());
  }

  /**
   * The checksum update is done by a static call on ServiceStatsManager, and the identifiers it
   * returns replace those in the response.
   */
  private static void handleUpdateAgentsClassChecksum(
      TandemProto.PTandemNativeRequest request, TandemProto.PTandemNativeResponse.Builder response) {
    TandemProto.PAgentsRequestIdentifiers agents = request.getAgentsRequestIdentifiers();
    TandemProto.PAgentsRequestIdentifiers result = ServiceStatsManager.updateAgentsClassChecksums(agents);
    response.setAgentsRequestIdentifiers(result);
  }
	
  /**
   * The whole reset request is queued on the hit manager first. Then each entry is kept only if
   * its face exists and at least one agent matches its logical hash, and all kept entries are
   * passed to the bridge in one call, even when none are kept.
   */
  private static void handleResetSnapshotRequest(TandemProto.PTandemNativeRequest request) {
    TandemProto.PResetSnapshot resetSnapshot = request.getResetSnapshot();
    ServicePushProto.PResetSnapshotsRequest resetSnapshotsRequest = resetSnapshot.getResetSnapshotsRequest();

    HitManager.getInstance().enqueueResetSnapshot(resetSnapshotsRequest);
    List<Pair<ServicePushProto.PResetSnapshotRequest, List<Integer>>> resetSnapshotAgentPidsCollection =
        Lists.newArrayList();
    for (ServicePushProto.PResetSnapshotRequest resetSnapshotRequest :
         resetSnapshotsRequest.getResetSnapshotRequestsList()) {
      String serviceId = resetSnapshotRequest.getServiceId();
      if (!ServiceManager.getInstance().hasFace(serviceId)) {
        getLogger().warn("Cannot reset agent snapshot for missing face {}.", serviceId);
        continue;
      }
      long logicalHash = resetSnapshotRequest.getLogicalHash();
      List<Integer> requestKeyRelatedAgentPids =
          ZeusManager.getInstance().getRequestKeyRelatedAgentPids(serviceId, logicalHash);
      // An entry whose face exists but matches no agents is logged and skipped, so the bridge is
      // never given a pair with an empty pid list.
      if (requestKeyRelatedAgentPids.isEmpty()) {
        getLogger().warn(
            "Cannot reset agent snapshot; could not find matching agents for logical hash: {}.",
            logicalHash);
        continue;
      }
      resetSnapshotAgentPidsCollection.add(Pair.of(resetSnapshotRequest, requestKeyRelatedAgentPids));
    }
    ServiceBridge.agentResetSnapshot(resetSnapshotAgentPidsCollection);
  }

  /**
   * Passes the requested classes to NoppedClassGenerator; the response stays empty.
   */
  private static void handleGenerateNoppedClasses(TandemProto.PTandemNativeRequest request) {
    TandemProto.PNoppedJavaClassesRequest classesRequest = request.getNoppedJavaClassesRequest();
    AgentProto.PNoppedJavaClasses classes = classesRequest.getNoppedJavaClasses();
    NoppedClassGenerator.generateNoppedClasses(classes);
  }

  private static void handleDotnetMetaDataFile(TandemProto.PTandemNativeRequest request) {
    MetadataFilesManager.getInstance().addFile(request.getDotnetMetadataFile());
  }

  private static void handleUninitialize() {
    ServiceManager.getInstance().uninitialize();
  }

  /**
   * Uses double-checked locking: the unlocked check avoids taking the lock once the logger exists,
   * and the second check under the lock keeps two threads from both creating it.
   */
  private static Logger getLogger() {
    if (logger == null) {
      synchronized(loggerLock) {
        if (logger == null) {
          logger = LoggerFactory.getLogger(SI.class);
        }
      }
    }
    return logger;
  }
}
