/*
 * Translates calls made in the multi-service (faceless) backend protocol into the single-service
 * messages of the legacy service servlet, and wraps the legacy replies back into the multi-service
 * response shapes. Most methods narrow a multi-part request to the one part whose service id
 * equals the main service id held by ServiceManager, build a legacy message from it, and send it
 * through NetUtils.httpRequestWithMessage to a fixed URL from BackendConstants. Parts for any
 * other service are dropped, and a warning is logged when more than one part arrives. Apart from
 * registerService and the two pass-through methods, every method reads the main service id from
 * ServiceManager, so that id must be set before they are called.
 */
package com.welbezo.bugtale.service.net.impl;

import static com.welbezo.bugtale.service.net.BackendConstants.GET_LINK_FOR_HIT_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.GET_REQUEST_DATA_FOR_PLUTO_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.POLL_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.REGISTER_SERVICE_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.REPORT_CYCLOPS_BATCH_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.REPORT_PROCESSES_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.SERVICE_STATS_URL;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.NetUtils;
import com.welbezo.common.messages.AppProto.PFiltersSettings;
import com.welbezo.common.messages.AppProto.PNewRelicSettings;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.AppProto.PServiceSettings;
import com.welbezo.common.messages.ProcessReportProto.PFaceProcessReport;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.ProcessReportProto.PJvmProcess;
import com.welbezo.common.messages.ProcessReportProto.PProcessReport;
import com.welbezo.common.messages.ServiceProto.PRegisteredFace;
import com.welbezo.common.messages.ServiceServletProto.PGetLinkForHitRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetLinkForHitResult;
import com.welbezo.common.messages.ServiceServletProto.PGetRequestDataForPlutoRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetRequestDataForPlutoResponse;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataResponse;
import com.welbezo.common.messages.ServiceServletProto.PMultiReportCyclopsBatchRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsResponse;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsSubRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsSubResponse;
import com.welbezo.common.messages.ServiceServletProto.PRefreshFacesRequest;
import com.welbezo.common.messages.ServiceServletProto.PRefreshFacesResponse;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceResult;
import com.welbezo.common.messages.ServiceServletProto.PRegisterServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterServiceResult;
import com.welbezo.common.messages.ServiceServletProto.PReportCyclopsBatchRequest;
import com.welbezo.common.messages.ServiceServletProto.PServicePollRequest;
import com.welbezo.common.messages.ServiceServletProto.PServicePollResponse;
import com.welbezo.common.messages.StatsProto.PServiceStats;
import com.welbezo.common.messages.StatsProto.PServiceStatsResponse;
import com.welbezo.common.messages.StorageProto.PStorageSettings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend interface that is compatible with the legacy service servlet.
 */
public class LegacyBackendInterface extends CommonBackendInterface {
    /**
     * Shared instance, typed as the BackendInterface contract. This class declares no instance
     * fields of its own, so one object can serve all callers.
     */
    public static final BackendInterface instance = new LegacyBackendInterface();
    private static final Logger logger = LoggerFactory.getLogger(LegacyBackendInterface.class);

    /**
     * Turns a faceless registration into a legacy one and returns null either when credentials are
     * missing or when the HTTP call yields no result, so callers cannot tell those two cases
     * apart. On success the flat legacy reply becomes a faceless result with exactly one face,
     * built from the legacy service id and sequences.
     */
    @Override
    public PRegisterFacelessServiceResult registerService(PRegisterFacelessServiceRequest request) {
        // The face's service id and password are both required; a missing face, or a null or empty
        // id or password, stops here before any network call.
        if (!request.hasFace() || Strings.isNullOrEmpty(request.getFace().getServiceId()) || Strings
                                                                                                    .isNullOrEmpty(
                                                                                                            request
                                                                                                                    .getFace()
                                                                                                                    .getServicePassword())) {
            logger.warn("Missing credentials in register with legacy connection.");
            return null;
        }

        final String serviceId = request.getFace().getServiceId();
        // These fields are copied without a presence check. An unset protobuf field reads as its
        // default, so the legacy request then carries that default explicitly.
        final PRegisterServiceRequest.Builder legacyRegister = PRegisterServiceRequest
                                                                       .newBuilder()
                                                                       .setServiceId(serviceId)
                                                                       .setServicePassword(
                                                                               request.getFace().getServicePassword())
                                                                       .setVerifyVersionCompatibility(
                                                                               request.getVerifyVersionCompatibility())
                                                                       .setDaemonUniqueHash(
                                                                               request.getDaemonUniqueHash())
                                                                       .setS3ConnectionTestFailed(
                                                                               request.getS3ConnectionTestFailed())
                                                                       .setServiceOsName(request.getServiceOsName());

        // The version and phase fields below are copied only when set, so they stay absent from
        // the legacy request rather than being sent as defaults.
        if (request.hasInstallationPhase()) {
            legacyRegister.setInstallationPhase(request.getInstallationPhase());
        }
        if (request.hasServiceBootstrapVersion()) {
            legacyRegister.setServiceBootstrapVersion(request.getServiceBootstrapVersion());
        }
        if (request.hasServiceNativeVersion()) {
            legacyRegister.setServiceNativeVersion(request.getServiceNativeVersion());
        }
        if (request.hasServiceJavaVersion()) {
            legacyRegister.setServiceJavaVersion(request.getServiceJavaVersion());
        }

        // A legacy report covers one service, so only the face report matching serviceId, together
        // with the daemon process, voided JVMs and lapwatch, is carried over.
        if (request.hasProcessReport()) {
            final PFacelessProcessReport facelessProcessReport = request.getProcessReport();
            if (facelessProcessReport.getFaceReportsCount() > 1) {
                logger.warn("Got a registration request with {} sub process reports for legacy connection.",
                        facelessProcessReport.getFaceReportsCount());
            }

            // serviceId is known to be non-empty here because of the credentials check above,
            // which getLegacyProcessReport relies on when it calls equals on it.
            final PProcessReport legacyProcessReport = getLegacyProcessReport(serviceId, facelessProcessReport);
            legacyRegister.setProcessReport(legacyProcessReport);
        }

        // The two trailing boolean flags select NetUtils options for this call; a null return is
        // treated as a failed registration.
        final PRegisterServiceResult legacyResult = NetUtils
                                                            .httpRequestWithMessage(REGISTER_SERVICE_URL,
                                                                    legacyRegister.build(),
                                                                    PRegisterServiceResult.class,
                                                                    PRegisterServiceResult.newBuilder(),
                                                                    false,
                                                                    true);
        // A failed call is passed up as null, the same signal used for missing credentials.
        if (legacyResult == null) {
            return null;
        }

        // When not authenticated, only the authenticated and initialized flags and an optional
        // failure status are returned; no session, faces or settings are filled in.
        if (!legacyResult.getAuthenticated()) {
            final PRegisterFacelessServiceResult.Builder result = PRegisterFacelessServiceResult.newBuilder()
                                                                          .setAuthenticated(legacyResult.getAuthenticated())
                                                                          .setInitialized(legacyResult.getInitialized());
            if (legacyResult.hasFailureStatus()) {
                result.setFailureStatus(legacyResult.getFailureStatus());
            }
            return result.build();
        }

        // The legacy service becomes the single registered face, carrying its service id and
        // sequences, and that same id is also set as the main service id below.
        final PRegisteredFace.Builder face = PRegisteredFace.newBuilder()
                                                     .setServiceId(legacyResult.getServiceId())
                                                     .addAllSequences(legacyResult.getSequencesList());
        if (legacyResult.hasServiceName()) {
            face.setServiceName(legacyResult.getServiceName());
        }

        // getSettings returns a default message when the legacy reply has no settings, so
        // getFacelessSettings always receives a non-null value.
        final PServiceSettings legacySettings = legacyResult.getSettings();
        // The flat legacy settings are split into one per-face settings block and the service-wide
        // faceless settings.
        final PServiceFacelessSettings facelessSettings = getFacelessSettings(legacySettings, legacyResult.getServiceId());
        final PRegisterFacelessServiceResult.Builder result = PRegisterFacelessServiceResult.newBuilder()
                                                                      .setAuthenticated(legacyResult.getAuthenticated())
                                                                      .setInitialized(legacyResult.getInitialized())
                                                                      .setSessionId(legacyResult.getSessionId())
                                                                      .setMainServiceId(legacyResult.getServiceId())
                                                                      .setEnableCryptonite(legacyResult.getEnableCryptonite())
                                                                      .setReflectiveInfo(legacyResult.getReflectiveInfo())
                                                                      .addFaces(face)
                                                                      .setFacelessSettings(facelessSettings);

        // The nonce is optional and copied only when present, so it stays unset otherwise.
        if (legacyResult.hasBackendJarNonce()) {
            result.setBackendJarNonce(legacyResult.getBackendJarNonce());
        }

        // This static call is made only when the legacy reply sets the flag, after the result is
        // assembled but before it is returned.
        if (legacyResult.getSupportsMecRegistration()) {
            BackendInterface.mec();
        }

        return result.build();
    }

    /**
     * Splits one flat legacy settings message into a faceless settings message holding a single
     * face block for serviceId. Face-level data (filters, NewRelic, storage, agent and similar)
     * goes into the face block; service-wide data goes onto the faceless message itself.
     */
    private PServiceFacelessSettings getFacelessSettings(PServiceSettings legacySettings, String serviceId) {
        // Extract real faceless settings.
        final PFiltersSettings.Builder filterSettings = PFiltersSettings.newBuilder()
                                                                .setBlacklistFilters(legacySettings.getBlacklistFilters())
                                                                .setSendSanitizedBlacklist(legacySettings.getSendSanitizedBlacklist());
        // The encrypted filter fields are optional and copied only when present, so an absent
        // value stays absent instead of becoming a default.
        if (legacySettings.hasEncryptedInFilters()) {
            filterSettings.setEncryptedInFilters(legacySettings.getEncryptedInFilters());
        }
        if (legacySettings.hasEncryptedExFilters()) {
            filterSettings.setEncryptedExFilters(legacySettings.getEncryptedExFilters());
        }

        final PNewRelicSettings.Builder newRelicSettings = PNewRelicSettings.newBuilder()
                                                                   .setNewRelicStatus(legacySettings.getNewRelicStatus())
                                                                   .setNewRelicShortUrl(legacySettings.getNewRelicShortUrl());
        // The NewRelic key is likewise copied only when set, while status and short URL are always
        // copied, defaults included.
        if (legacySettings.hasNewRelicKey()) {
            newRelicSettings.setNewRelicKey(legacySettings.getNewRelicKey());
        }

        // In the legacy message the two storage diagnostics values sit at the top level. They are
        // written over a copy of the legacy storage settings, so they replace whatever those
        // fields held in the nested message.
        final PStorageSettings storageSettings = legacySettings.getStorageSettings()
                                                         .toBuilder()
                                                         .setStorageDiagnosticsEnabled(
                                                                 legacySettings.getStorageDiagnosticsEnabled())
                                                         .setStorageDiagnosticsPublishInterval(
                                                                 legacySettings.getStorageDiagnosticsPublishInterval())
                                                         .build();

        // All face-level blocks are taken as-is from the legacy settings and attached to the one
        // face identified by serviceId.
        final PServiceFaceSettings.Builder faceSettings = PServiceFaceSettings.newBuilder()
                                                                  .setServiceId(serviceId)
                                                                  .setFiltersSettings(filterSettings)
                                                                  .setNewRelicSettings(newRelicSettings)
                                                                  .setStorageSettings(storageSettings)
                                                                  .setAgentSettings(legacySettings.getAgentSetting())
                                                                  .setDominoSettings(legacySettings.getDominoSettings())
                                                                  .setChronosSettings(legacySettings.getChronosSettings())
                                                                  .setParallaxTimerSettings(
                                                                          legacySettings.getParallaxTimerSettings())
                                                                  .setCodeSettings(legacySettings.getCodeSettings())
                                                                  .setSupportsMinimizedAgentStats(
                                                                          legacySettings.getSupportsMinimizedAgentStats())
                                                                  .setSupportsDedicatedLocInvStats(
                                                                          legacySettings.getSupportsDedicatedLocInvStats())
                                                                  .setPrioritizedEntryPoints(
                                                                          legacySettings.getPrioritizedEntryPoints())
                                                                  .setPauseSettings(legacySettings.getPauseSettings())
                                                                  .setIgnoredExceptions(legacySettings.getIgnoredExceptions());

        // Service-wide settings hang off the faceless message, next to the single face block added
        // here.
        final PServiceFacelessSettings.Builder result = PServiceFacelessSettings.newBuilder()
                                                                .addFaces(faceSettings)
                                                                .setVoidlistFilters(legacySettings.getVoidlistFilters())
                                                                .setThrottlingSettings(legacySettings.getThrottlingSettings())
                                                                .setSelfRestartFrequency(
                                                                        legacySettings.getSelfRestartFrequency())
                                                                .setSelfRestartMemoryThreshold(
                                                                        legacySettings.getSelfRestartMemoryThreshold())
                                                                .setAscsEnabled(legacySettings.getAscsEnabled())
                                                                .setAosDisconnectionTimeout(
                                                                        legacySettings.getAosDisconnectionTimeout())
                                                                .setSupportFlashHitAndTinyKey(
                                                                        legacySettings.getSupportFlashHitAndTinyKey());
        // These five optional fields are set only when present, so an unset legacy value stays
        // unset in the faceless settings.
        if (legacySettings.hasName()) {
            result.setName(legacySettings.getName());
        }
        if (legacySettings.hasMaxCpu()) {
            result.setMaxCpu(legacySettings.getMaxCpu());
        }
        if (legacySettings.hasMaxRam()) {
            result.setMaxRam(legacySettings.getMaxRam());
        }
        if (legacySettings.hasServiceStatsFrequency()) {
            result.setServiceStatsFrequency(legacySettings.getServiceStatsFrequency());
        }
        if (legacySettings.hasHitSettings()) {
            result.setHitSettings(legacySettings.getHitSettings());
        }

        return result.build();
    }

    /**
     * Returns the empty default response rather than null, so callers get a valid message with no
     * faces refreshed.
     */
    @Override
    public PRefreshFacesResponse refreshFaces(PRefreshFacesRequest request) {
        // Not supported in a legacy connection, just ignore.
        logger.warn("Attempt to refresh faces with legacy connection");
        return PRefreshFacesResponse.getDefaultInstance();
    }

    /**
     * Sends a process report for the main service only and ignores any reply.
     */
    @Override
    public void reportProcesses(PFacelessProcessReport request) {
        // The main service id both selects the matching face report and is stamped on every
        // process, so without it nothing is sent.
        final String serviceId = ServiceManager.getInstance().getMainServiceId();
        if (Strings.isNullOrEmpty(serviceId)) {
            logger.error("Can't report processes without main service id.");
            return;
        }

        // Extra face reports are dropped by getLegacyProcessReport; the warning records how many
        // arrived.
        if (request.getFaceReportsCount() > 1) {
            logger.warn("Got a multi process request with {} sub requests for legacy connection.",
                    request.getFaceReportsCount());
        }

        final PProcessReport legacyProcessReport = getLegacyProcessReport(serviceId, request);
        // The two-argument overload is used and its return value is discarded, so a failed send is
        // not reported back to the caller.
        NetUtils.httpRequestWithMessage(REPORT_PROCESSES_URL, legacyProcessReport);
    }

    /**
     * Builds a legacy report from the first face report whose service id equals serviceId, which
     * must not be null because equals is called on it. If no face matches, the report holds the
     * daemon process plus any voided JVMs and lapwatch.
     */
    private PProcessReport getLegacyProcessReport(String serviceId,
                                                  PFacelessProcessReport facelessProcessReport) {
        PFaceProcessReport subRequest = null;
        for (PFaceProcessReport curSubRequest : facelessProcessReport.getFaceReportsList()) {
            if (serviceId.equals(curSubRequest.getServiceId())) {
                subRequest = curSubRequest;
                break;
            }
        }

        // The daemon process is copied and restamped with serviceId, whatever id it had before.
        final PProcessReport.Builder legacyProcessReport = PProcessReport.newBuilder()
                                                                   .setDaemonProcess(
                                                                           facelessProcessReport.getDaemonProcess()
                                                                                   .toBuilder()
                                                                                   .setServiceId(serviceId));

        // JVMs from the matching face are restamped with serviceId; client name lists are appended
        // unchanged.
        if (subRequest != null) {
            legacyProcessReport.addAllJvmProcess(fixJvmList(serviceId, subRequest.getJvmProcessList()))
                    .addAllMachineClientNames(subRequest.getMachineClientNamesList())
                    .addAllAgentClientNames(subRequest.getAgentClientNamesList())
                    .addAllDeploymentClientNames(subRequest.getDeploymentClientNamesList());
        }

        // Voided JVMs go into the same lists as the matching face, so the legacy backend sees them
        // all under the main service. For example, two face JVMs and one voided JVM give three JVM
        // entries, each with serviceId.
        if (facelessProcessReport.hasVoidedJvms()) {
            final PFaceProcessReport voidedJvms = facelessProcessReport.getVoidedJvms();
            legacyProcessReport.addAllJvmProcess(fixJvmList(serviceId, voidedJvms.getJvmProcessList()))
                    .addAllMachineClientNames(voidedJvms.getMachineClientNamesList())
                    .addAllAgentClientNames(voidedJvms.getAgentClientNamesList())
                    .addAllDeploymentClientNames(voidedJvms.getDeploymentClientNamesList());
        }

        // Lapwatch is set only when present, so it stays unset otherwise.
        if (facelessProcessReport.hasLapwatch()) {
            legacyProcessReport.setLapwatch(facelessProcessReport.getLapwatch());
        }

        return legacyProcessReport.build();
    }

    /**
     * Returns a new list of the same size and order in which each JVM is a rebuilt copy with its
     * service id replaced. An empty input gives an empty list.
     */
    private List<PJvmProcess> fixJvmList(String serviceId, List<PJvmProcess> jvms) {
        final List<PJvmProcess> result = Lists.newArrayListWithCapacity(jvms.size());
        for (PJvmProcess jvm : jvms) {
            result.add(jvm.toBuilder().setServiceId(serviceId).build());
        }
        return result;
    }

    /**
     * Sends one legacy stats message for the main service and wraps the reply as a single
     * sub-response. Requires a non-null main service id, since equals is called on it while
     * searching.
     */
    @Override
    public PMultiStatsResponse serviceStats(PMultiStatsRequest request) {
        // Only counts above one are warned about; an empty request still sends the top-level
        // stats.
        if (request.getSubRequestsCount() > 1) {
            logger.warn("Got a multi stats request with {} sub requests for legacy connection.",
                    request.getSubRequestsCount());
        }

        // The first sub-request whose service id matches the main service id is used; any others
        // are ignored.
        PMultiStatsSubRequest subRequest = null;
        for (PMultiStatsSubRequest curSubRequest : request.getSubRequestsList()) {
            if (ServiceManager.getInstance().getMainServiceId().equals(curSubRequest.getServiceId())) {
                subRequest = curSubRequest;
                break;
            }
        }

        // Daemon-level fields come from the outer request and are sent even when no sub-request
        // matches.
        PServiceStats.Builder legacyStats = PServiceStats.newBuilder()
                                                    .setIsFirstFragment(request.getIsFirstFragment())
                                                    .setReportTime(request.getReportTime())
                                                    .setDaemonUuid(request.getDaemonUuid())
                                                    .setDaemonUniqueHash(request.getDaemonUniqueHash());
        // Per-service stats are added only for a matching sub-request. Its three optional fields
        // are copied only when set, and its agents list is copied whole.
        if (subRequest != null) {
            if (subRequest.hasHybridStorageStats()) {
                legacyStats.setHybridStorageStats(subRequest.getHybridStorageStats());
            }
            if (subRequest.hasNewRelicResponseNeeded()) {
                legacyStats.setNewRelicResponseNeeded(subRequest.getNewRelicResponseNeeded());
            }
            if (subRequest.hasNewRelicStatus()) {
                legacyStats.setNewRelicStatus(subRequest.getNewRelicStatus());
            }
            legacyStats.addAllAgents(subRequest.getAgentsList());
        }

        // These optional daemon fields are copied only when present, so unset ones stay absent
        // from the legacy stats.
        if (request.hasServicePid()) {
            legacyStats.setServicePid(request.getServicePid());
        }
        if (request.hasServiceBootstrapVersion()) {
            legacyStats.setServiceBootstrapVersion(request.getServiceBootstrapVersion());
        }
        if (request.hasServiceNativeVersion()) {
            legacyStats.setServiceNativeVersion(request.getServiceNativeVersion());
        }
        if (request.hasServiceJavaVersion()) {
            legacyStats.setServiceJavaVersion(request.getServiceJavaVersion());
        }
        if (request.hasServiceInstallationTime()) {
            legacyStats.setServiceInstallationTime(request.getServiceInstallationTime());
        }
        if (request.hasInternalStats()) {
            legacyStats.setInternalStats(request.getInternalStats());
        }

        // The four-argument overload is used here; a null return means no stats response was
        // obtained.
        final PServiceStatsResponse response = NetUtils
                                                       .httpRequestWithMessage(SERVICE_STATS_URL, legacyStats.build(),
                                                                    PServiceStatsResponse.class,
                                                                    PServiceStatsResponse.newBuilder());
        // On failure an empty default response is returned, so callers receive no sub-responses
        // rather than null.
        if (response == null) {
            logger.error("Failed reporting stats.");
            return PMultiStatsResponse.getDefaultInstance();
        }

        // The legacy reply is wrapped as the only sub-response and labelled with the main service
        // id, which is read again from ServiceManager.
        final PMultiStatsSubResponse.Builder subResponse = PMultiStatsSubResponse.newBuilder()
                                                                   .setServiceId(ServiceManager.getInstance()
                                                                                         .getMainServiceId());
        // NewRelic info is copied only when the legacy reply carries it.
        if (response.hasNewRelicInfo()) {
            subResponse.setNewRelicInfo(response.getNewRelicInfo());
        }

        return PMultiStatsResponse.newBuilder().addSubResponses(subResponse).build();
    }

    /**
     * Request and result types are shared with the legacy servlet, so the call is forwarded
     * unchanged and the NetUtils result is returned as-is.
     */
    @Override
    public PGetLinkForHitResult getLinkForHit(PGetLinkForHitRequest request) {
        return NetUtils.httpRequestWithMessage(GET_LINK_FOR_HIT_URL, request, PGetLinkForHitResult.class,
                PGetLinkForHitResult.newBuilder());
    }

    /**
     * Forwarded unchanged in the same way as getLinkForHit, with no translation of request or
     * response.
     */
    @Override
    public PServicePollResponse poll(PServicePollRequest request) {
        return NetUtils.httpRequestWithMessage(POLL_URL, request, PServicePollResponse.class, PServicePollResponse.newBuilder());
    }

    /**
     * Sends only the sub-request for the main service and returns its reply as a one-element multi
     * response. An empty default response is returned both when nothing matches and when the call
     * fails.
     */
    @Override
    public PMultiPlutoDataResponse getRequestDataForPluto(PMultiPlutoDataRequest request) {
        // Unlike the stats path, any count other than one is warned about, so an empty request is
        // logged as well.
        if (request.getSubRequestsCount() != 1) {
            logger.warn("Got a multi metrics data request with {} sub requests for legacy connection.",
                    request.getSubRequestsCount());
        }

        PGetRequestDataForPlutoRequest subRequest = null;
        for (PGetRequestDataForPlutoRequest curSubRequest : request.getSubRequestsList()) {
            if (ServiceManager.getInstance().getMainServiceId().equals(curSubRequest.getServiceId())) {
                subRequest = curSubRequest;
                break;
            }
        }

        // With no matching sub-request nothing is sent, so an empty request or one for other
        // services only yields an empty response.
        if (subRequest == null) {
            logger.error("Failed extracting correct sub request from multi metrics data request.");
            return PMultiPlutoDataResponse.getDefaultInstance();
        }

        final PGetRequestDataForPlutoResponse response = NetUtils
                                                                 .httpRequestWithMessage(
                                                                         GET_REQUEST_DATA_FOR_PLUTO_URL, subRequest,
                                                                         PGetRequestDataForPlutoResponse.class,
                                                                         PGetRequestDataForPlutoResponse.newBuilder());
        if (response == null) {
            logger.error("Failed getting metrics data.");
            return PMultiPlutoDataResponse.getDefaultInstance();
        }

        // The legacy reply is relabelled with the main service id, overwriting whatever service id
        // it held, so callers can match it to their request.
        return PMultiPlutoDataResponse.newBuilder()
                       .addSubResponses(response.toBuilder()
                                               .setServiceId(
                                                       ServiceManager.getInstance().getMainServiceId()))
                       .build();
    }

    /**
     * Sends the metrics batch for the main service only. It returns nothing, so callers learn of
     * no failure apart from the log entries.
     */
    @Override
    public void reportCyclopsBatch(PMultiReportCyclopsBatchRequest request) {
        // Any count other than one is logged, zero included; only the first part matching the main
        // service id is sent.
        if (request.getSubRequestsCount() != 1) {
            logger.warn("Got a multi metrics report request with {} sub requests for legacy connection.",
                    request.getSubRequestsCount());
        }

        PReportCyclopsBatchRequest subRequest = null;
        for (PReportCyclopsBatchRequest curSubRequest : request.getSubRequestsList()) {
            if (ServiceManager.getInstance().getMainServiceId().equals(curSubRequest.getServiceId())) {
                subRequest = curSubRequest;
                break;
            }
        }

        // When no part matches, nothing is sent, and the error is only logged.
        if (subRequest == null) {
            logger.error("Failed extracting correct sub request from multi metrics report request.");
            return;
        }

        // The eight-argument overload is given null for the response class and builder, with fixed
        // option values, and its return value is discarded.
        NetUtils.httpRequestWithMessage(
                REPORT_CYCLOPS_BATCH_URL, subRequest, null, null, true, 0, false, true);
    }
}
