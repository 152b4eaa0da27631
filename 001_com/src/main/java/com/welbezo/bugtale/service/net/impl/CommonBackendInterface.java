/*
 * Implements backend calls by sending each request message to a fixed endpoint constant from
 * BackendConstants through a shared HTTP helper. Methods that need a reply pass NetUtils the
 * expected response class and a new builder of that type, and return what the helper gives back.
 * One-way reports use either the two-argument NetUtils form, where no reply is read, or the
 * AsyncRequestsManager singleton with a boolean flag. The class keeps no fields, so its methods
 * share no state and need no call order.
 */
package com.welbezo.bugtale.service.net.impl;

import com.welbezo.bugtale.service.net.AsyncRequestsManager;
import com.welbezo.bugtale.service.net.BackendConstants;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.NetUtils;
import com.welbezo.common.messages.DaemonTasksProto;
import com.welbezo.common.messages.FiltersProto;
import com.welbezo.common.messages.SequenceProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.TailorProto;

/**
 * Declared abstract, so only subclasses can be instantiated; every method shown here overrides a
 * BackendInterface member.
 */
public abstract class CommonBackendInterface extends BackendInterface
{
    /**
     * Returns whatever NetUtils yields for the batch signing endpoint; newBuilder() runs on each
     * call, so concurrent calls never share a builder.
     */
    @Override
    public ServiceServletProto.PBatchSignedUrlResult batchSignUrls(
        final ServiceServletProto.PBatchSignedUrlRequest aRequest)
    {
        return NetUtils.httpRequestWithMessage(BackendConstants
                .BATCH_SIGNED_URLS_URL, aRequest, ServiceServletProto
                .PBatchSignedUrlResult.class,
                ServiceServletProto.PBatchSignedUrlResult.newBuilder());
    }

    /**
     * Same request/response pattern as batchSignUrls, but typed for a PSequence reply from the
     * acquire-sequence endpoint.
     */
    @Override
    public SequenceProto.PSequence acquireSequence(final SequenceProto
        .PSequenceRequest aSequenceRequest)
    {
        return NetUtils.httpRequestWithMessage
            (BackendConstants.ACQUIRE_SEQUENCE_URL, aSequenceRequest,
                SequenceProto.PSequence.class,
                SequenceProto.PSequence.newBuilder());
    }

    /**
     * Queued through the AsyncRequestsManager singleton rather than NetUtils, and nothing is
     * returned to the caller; the flag passed here is false, like serviceBlacklistFilters.
     */
    @Override
    public void reportSystemInfo(final ServiceProto.PSystemInfo aSystemInfo)
    {
        AsyncRequestsManager.getInstance().httpRequestWithMessage
            (BackendConstants.REPORT_SYSTEM_INFO_URL, aSystemInfo, false);
    }

    @Override
    public ServiceProto.PUpdateRunningApplicationsResponse
        updateRunningApps(final ServiceProto.PUpdateRunningApplications
        aUpdateRunningApps)
    {
        return NetUtils
            .httpRequestWithMessage(BackendConstants.UPDATE_RUNNING_APPS_URL,
                aUpdateRunningApps, ServiceProto
                    .PUpdateRunningApplicationsResponse.class, ServiceProto
                    .PUpdateRunningApplicationsResponse.newBuilder());
    }

    /**
     * Uses the same async path and false flag as reportSystemInfo.
     */
    @Override
    public void serviceBlacklistFilters(final FiltersProto
        .PSanitizedBlacklistFilters aSanitizedBlacklistFilters)
    {
        AsyncRequestsManager.getInstance().httpRequestWithMessage
            (BackendConstants.SERVICE_BLACKLIST_FILTERS_URL,
                aSanitizedBlacklistFilters, false);
    }

    /**
     * The flash-hit, tiny-key and combined methods all use the async manager with the flag set to
     * true, unlike the two async reports above.
     */
    @Override
    public void addFlashHit(final ServiceServletProto
        .PAddFlashHitRequestBatch aAddFlashHitRequestBatch)
    {
        AsyncRequestsManager.getInstance().httpRequestWithMessage(
            BackendConstants.ADD_FLASH_HIT_URL, aAddFlashHitRequestBatch,
            true);
    }

    @Override
    public void addTinyKey(final ServiceServletProto
        .PAddTinyKeyRequest aAddTinyKeyRequest)
    {
        AsyncRequestsManager.getInstance().httpRequestWithMessage(
            BackendConstants.ADD_TINY_KEY_URL, aAddTinyKeyRequest, true);
    }

    /**
     * Sends both kinds of data in one message to a separate endpoint, rather than calling
     * addFlashHit and addTinyKey in turn.
     */
    @Override
    public void addFlashHitAndTinyKey(final ServiceServletProto
        .PAddFlashHitAndTinyKeyRequest aAddFlashHitAndTinyKeyRequest)
    {
        AsyncRequestsManager.getInstance().httpRequestWithMessage(
            BackendConstants.ADD_FLASH_HIT_AND_TINY_KEY_URL,
            aAddFlashHitAndTinyKeyRequest, true);
    }

    /**
     * Uses the two-argument NetUtils form, which takes no response type, so no reply is read. The
     * reporting methods below follow the same pattern.
     */
    @Override
    public void addHit(final ServiceProto.PAddHitRequestBatch
        aAddHitRequestBatch)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.ADD_HIT_URL,
            aAddHitRequestBatch);
    }

    @Override
    public void logToBackend(final ServiceServletProto
        .PLogToBackendRequest aLogToBackendRequest)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.LOG_TO_BACKEND_URL,
            aLogToBackendRequest);
    }

    @Override
    public void dashboardDigest(final ServiceProto
        .PDashboardServiceDigestResponse aDigest)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.DASHBOARD_DIGEST_URL,
            aDigest);
    }

    @Override
    public void classesProcessed(final TailorProto
        .PTailorClassedPostProcessingOutput aMessage)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.CLASSES_PROCESSED_URL,
            aMessage);
    }

    @Override
    public void sourceCode(final ServiceServletProto
        .PSourceCodeResponse aResponse)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.SOURCE_CODE_URL,
            aResponse);
    }

    @Override
    public void sourceRepository(final ServiceServletProto
        .PSourceRepositoryResponse aResponse)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.SOURCE_REPOSITORY_URL,
            aResponse);
    }

    /**
     * The endpoint used is SOURCE_ATTACH_CREDENTIALS_URL; the method name does not match the
     * constant name, so look up this constant, not one named after credentials, when changing the
     * route.
     */
    @Override
    public ServiceServletProto.PGetCredentialsResponse getCredentials(final
        ServiceServletProto.PGetCredentialsRequest aGetCredentialsRequest)
    {
        return NetUtils.httpRequestWithMessage(BackendConstants
                .SOURCE_ATTACH_CREDENTIALS_URL, aGetCredentialsRequest,
                ServiceServletProto.PGetCredentialsResponse.class,
                ServiceServletProto.PGetCredentialsResponse.newBuilder());
    }

    @Override
    public void attachedSourceFound(final ServiceProto
        .PAttachedSourceFoundRequest aAttachedSourceFoundRequest)
    {
        NetUtils.httpRequestWithMessage(BackendConstants
            .ATTACHED_SOURCE_FOUND_URL, aAttachedSourceFoundRequest);
    }

    /**
     * Typed round trip that returns a PGetResourceUrlResponse built by NetUtils from the reply.
     */
    @Override
    public ServiceServletProto.PGetResourceUrlResponse getResourceUrls(final
        ServiceServletProto.PGetResourceUrlRequest aGetResourceUrlRequest)
    {
        return NetUtils.httpRequestWithMessage(BackendConstants.GET_RESOURCE_URLS_URL,
            aGetResourceUrlRequest,
                ServiceServletProto.PGetResourceUrlResponse.class,
                ServiceServletProto.PGetResourceUrlResponse.newBuilder());
    }

    @Override
    public void serviceUnsanitized(final ServiceProto
        .PServiceUnsanitizedStrings aServiceUnsanitizedStrings)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.
            SERVICE_UNSANITIZED_URL, aServiceUnsanitizedStrings);
    }

    /**
     * Returns the PUpdateClasspathResult built from the reply; the matching jarsUploaded report
     * below sends no typed response.
     */
    @Override
    public ServiceProto.PUpdateClasspathResult updateClasspath(final ServiceProto
        .PUpdateClasspathRequest aRequest)
    {
        return NetUtils
            .httpRequestWithMessage(BackendConstants.UPDATE_CLASSPATH_URL,
                aRequest,
                ServiceProto.PUpdateClasspathResult.class, ServiceProto
                    .PUpdateClasspathResult.newBuilder());
    }

    @Override
    public void jarsUploaded(final ServiceProto.PJarsUploadedRequest aRequest)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.JARS_UPLOADED_URL,
            aRequest);
    }

    /**
     * Sent through the two-argument NetUtils form like the other reports, not through the async
     * manager.
     */
    @Override
    public void reportFatality(final ServiceServletProto
        .PAgentFatalityReport aReport)
    {
        NetUtils.httpRequestWithMessage(BackendConstants.REPORT_FATALITY_URL,
            aReport);
    }

    @Override
    public void reportStorageDiagnostics(final ServiceServletProto
        .PStorageDiagnosticsRequest aRequest)
    {
        NetUtils.httpRequestWithMessage(BackendConstants
            .REPORT_STORAGE_DIAGNOSTICS_URL, aRequest);
    }

    @Override
    public void sendCanPerformDaemonTaskResponse(final DaemonTasksProto
        .PCanPerformDaemonTaskResponse aResponse)
    {
        NetUtils.httpRequestWithMessage(BackendConstants
            .CAN_PERFORM_DAEMON_TASK_RESPONSE_URL, aResponse);
    }

    @Override
    public void sendPerformDaemonTaskResponses(final DaemonTasksProto
        .PPerformDaemonTaskResponses aResponse)
    {
        NetUtils.httpRequestWithMessage(BackendConstants
            .PERFORM_DAEMON_TASK_RESPONSES_URL, aResponse);
    }

    /**
     * Last of the one-way reports; like the others it passes the request unchanged to its endpoint
     * and reads no reply.
     */
    @Override
    public void unsanitizedBytecodeEnrichment(final ServiceServletProto
        .PUnsanitizedBytecodeEnrichmentRequest aRequest)
    {
        NetUtils.httpRequestWithMessage(BackendConstants
            .UNSANITIZED_BYTECODE_ENRICHMENT_URL, aRequest);
    }
}
