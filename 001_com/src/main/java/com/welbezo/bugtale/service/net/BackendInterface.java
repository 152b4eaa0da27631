/*
 * Declares the calls the service makes to the backend; each takes a protocol buffer message and
 * either returns the backend's reply message or returns nothing. One shared implementation is held
 * in a static volatile field: get() lazily fills it with the legacy implementation, and mec()
 * overwrites it with the MEC implementation at any time. Which implementation a caller receives
 * therefore depends on whether mec() has run before its call to get(). References obtained earlier
 * are not updated.
 */
package com.welbezo.bugtale.service.net;

import com.welbezo.bugtale.service.net.impl.LegacyBackendInterface;
import com.welbezo.bugtale.service.net.impl.MecBackendInterface;
import com.welbezo.common.messages.DaemonTasksProto;
import com.welbezo.common.messages.FiltersProto;
import com.welbezo.common.messages.ProcessReportProto;
import com.welbezo.common.messages.SequenceProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.TailorProto;

/**
 * <p>
 * Client to service connection layer.
 * The shared instance is the legacy implementation unless switched to the MEC implementation via {@link #mec()}.
 * </p>
 */
public abstract class BackendInterface {

	/**
	 * Uses double-checked locking on the class monitor, so the default is assigned at most once
	 * under contention; once the field is non-null, including after mec(), it is returned without
	 * locking.
	 */
	public static BackendInterface get() {

		if (backendInterface == null) {
			synchronized (BackendInterface.class) {
				if (backendInterface == null) {
					backendInterface = LegacyBackendInterface.instance;
				}
			}
		}

		return backendInterface;
	}

	/**
	 * Unlike get(), this replaces the shared instance unconditionally, so later get() calls return
	 * the MEC implementation even if the legacy one was already handed out. It returns the MEC
	 * instance read directly, not the field.
	 */
	public static BackendInterface mec() {

		synchronized (BackendInterface.class) {
			backendInterface = MecBackendInterface.instance;
		}

		return MecBackendInterface.instance;

	}

	/**
	 * Report an agent fatality to the service
	 */
	public abstract void reportFatality(ServiceServletProto.PAgentFatalityReport report);

	/**
	 * Register a new faceless service.
	 *
	 */
	public abstract ServiceServletProto.PRegisterFacelessServiceResult registerService(ServiceServletProto.PRegisterFacelessServiceRequest request);

	/**
	 * Refresh the connection to the service faces
	 */
	public abstract ServiceServletProto.PRefreshFacesResponse refreshFaces(ServiceServletProto.PRefreshFacesRequest request);

	/**
	 * Acquire a sequence from the service.
	 */
	public abstract SequenceProto.PSequence acquireSequence(SequenceProto.PSequenceRequest request);

	/**
	 * Poll the service.
	 */
	public abstract ServiceServletProto.PServicePollResponse poll(ServiceServletProto.PServicePollRequest request);

	/**
	 * Sync stats with service
	 */
	public abstract ServiceServletProto.PMultiStatsResponse serviceStats(ServiceServletProto.PMultiStatsRequest statsRequest);

	/**
	 * Report system info to the service
	 */
	public abstract void reportSystemInfo(ServiceProto.PSystemInfo systemInfo);

	/**
	 * Declared void, like the other report and add methods, so callers receive no reply from the
	 * service through this interface.
	 */
	public abstract void reportCyclopsBatch(ServiceServletProto.PMultiReportCyclopsBatchRequest request);

	/**
	 * Report faceless processes to the service.
	 */
	public abstract void reportProcesses(ProcessReportProto.PFacelessProcessReport facelessProcessReport);

	public abstract void classesProcessed(TailorProto.PTailorClassedPostProcessingOutput postProcessingOutput);

	public abstract void addHit(ServiceProto.PAddHitRequestBatch request);

	public abstract void addFlashHit(ServiceServletProto.PAddFlashHitRequestBatch request);

	public abstract void addTinyKey(ServiceServletProto.PAddTinyKeyRequest request);

	public abstract void addFlashHitAndTinyKey(ServiceServletProto.PAddFlashHitAndTinyKeyRequest request);

	public abstract ServiceProto.PUpdateRunningApplicationsResponse updateRunningApps(ServiceProto.PUpdateRunningApplications request);

	public abstract void logToBackend(ServiceServletProto.PLogToBackendRequest request);

	public abstract void sourceCode(ServiceServletProto.PSourceCodeResponse sourceCodeResponse);

	public abstract void sourceRepository(ServiceServletProto.PSourceRepositoryResponse sourceRepositoryResponse);

	/**
	 * Request-response calls such as this one hand the service's reply message back to the caller.
	 */
	public abstract ServiceServletProto.PGetCredentialsResponse getCredentials(ServiceServletProto.PGetCredentialsRequest request);

	public abstract void unsanitizedBytecodeEnrichment(
			ServiceServletProto.PUnsanitizedBytecodeEnrichmentRequest enrichRequest);

	public abstract void serviceUnsanitized(ServiceProto.PServiceUnsanitizedStrings unsanitized);

	public abstract void serviceBlacklistFilters(FiltersProto.PSanitizedBlacklistFilters encodedBlacklistFiltered);

	public abstract ServiceServletProto.PGetLinkForHitResult getLinkForHit(ServiceServletProto.PGetLinkForHitRequest request);

	public abstract void dashboardDigest(ServiceProto.PDashboardServiceDigestResponse postThis);

	public abstract ServiceServletProto.PMultiPlutoDataResponse getRequestDataForPluto(ServiceServletProto.PMultiPlutoDataRequest multiPlutoDataRequest);

	public abstract ServiceServletProto.PGetResourceUrlResponse getResourceUrls(ServiceServletProto.PGetResourceUrlRequest request);

	public abstract ServiceProto.PUpdateClasspathResult updateClasspath(ServiceProto.PUpdateClasspathRequest pUpdateClasspath);

	public abstract ServiceServletProto.PBatchSignedUrlResult batchSignUrls(ServiceServletProto.PBatchSignedUrlRequest batchSignedUrlRequest);

	public abstract void jarsUploaded(ServiceProto.PJarsUploadedRequest jarsUploadedRequest);

	public abstract void attachedSourceFound(ServiceProto.PAttachedSourceFoundRequest request);

	public abstract void reportStorageDiagnostics(ServiceServletProto.PStorageDiagnosticsRequest request);

	public abstract void sendCanPerformDaemonTaskResponse(DaemonTasksProto.PCanPerformDaemonTaskResponse canPerformDaemonTaskResponse);

	public abstract void sendPerformDaemonTaskResponses(DaemonTasksProto.PPerformDaemonTaskResponses performDaemonTaskResponses);


	/**
	 * Written under the class lock by both get() and mec(). Volatile is needed for the
	 * unsynchronized first read in get(); without it, a thread could see the reference before the
	 * object it points to is fully visible.
	 */
	private static volatile BackendInterface backendInterface;
}
