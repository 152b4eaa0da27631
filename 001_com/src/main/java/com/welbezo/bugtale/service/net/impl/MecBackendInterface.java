/*
 * Passes every backend call unchanged to the multi-service and faceless endpoints through
 * NetUtils, and returns each decoded reply as is. No service-id matching, splitting or reshaping
 * happens here. LegacyBackendInterface, by contrast, adapts the same calls for a single-service
 * servlet.
 */
package com.welbezo.bugtale.service.net.impl;

import static com.welbezo.bugtale.service.net.BackendConstants.GET_LINK_FOR_HIT_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.MULTI_GET_REQUEST_DATA_FOR_PLUTO_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.MULTI_POLL_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.MULTI_REPORT_CYCLOPS_BATCH_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.MULTI_SERVICE_STATS_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.REFRESH_FACES_SERVICE_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.REGISTER_FACELESS_SERVICE_URL;
import static com.welbezo.bugtale.service.net.BackendConstants.REPORT_FACELESS_PROCESSES_URL;

import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.NetUtils;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.ServiceServletProto.PGetLinkForHitRequest;
import com.welbezo.common.messages.ServiceServletProto.PGetLinkForHitResult;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiPlutoDataResponse;
import com.welbezo.common.messages.ServiceServletProto.PMultiReportCyclopsBatchRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsRequest;
import com.welbezo.common.messages.ServiceServletProto.PMultiStatsResponse;
import com.welbezo.common.messages.ServiceServletProto.PRefreshFacesRequest;
import com.welbezo.common.messages.ServiceServletProto.PRefreshFacesResponse;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceRequest;
import com.welbezo.common.messages.ServiceServletProto.PRegisterFacelessServiceResult;
import com.welbezo.common.messages.ServiceServletProto.PServicePollRequest;
import com.welbezo.common.messages.ServiceServletProto.PServicePollResponse;

/**
 * Backend interface that calls the MEC servlet.
 */
public class MecBackendInterface extends CommonBackendInterface {
    /**
     * Shared instance handed out to callers; this class declares no instance fields of its own.
     */
    public static final BackendInterface instance = new MecBackendInterface();

    @Override
    public PRegisterFacelessServiceResult registerService(PRegisterFacelessServiceRequest request) {
        // Passes the same false and true options that LegacyBackendInterface passes for
        // registration, so both backends register through identical NetUtils options.
        return NetUtils.httpRequestWithMessage(REGISTER_FACELESS_SERVICE_URL, request,
                PRegisterFacelessServiceResult.class, PRegisterFacelessServiceResult.newBuilder(),
                false,
                true);
    }

    @Override
    public PRefreshFacesResponse refreshFaces(PRefreshFacesRequest request) {
        // Actually contacts the backend; the legacy backend answers this call with an empty
        // response and sends nothing.
        return NetUtils.httpRequestWithMessage(REFRESH_FACES_SERVICE_URL, request,
                PRefreshFacesResponse.class, PRefreshFacesResponse.newBuilder());
    }

    @Override
    public void reportProcesses(PFacelessProcessReport request) {
        // The whole faceless report is sent, so every face report and the voided JVMs arrive as
        // sent rather than merged under one service id.
        NetUtils.httpRequestWithMessage(REPORT_FACELESS_PROCESSES_URL, request);
    }

    @Override
    public PMultiStatsResponse serviceStats(PMultiStatsRequest request) {
        return NetUtils.httpRequestWithMessage(MULTI_SERVICE_STATS_URL, request, PMultiStatsResponse.class,
                PMultiStatsResponse.newBuilder());
    }

    @Override
    public PGetLinkForHitResult getLinkForHit(PGetLinkForHitRequest request) {
        // Uses the same GET_LINK_FOR_HIT_URL as the legacy backend, and sends the caller's request
        // as the message.
        return NetUtils.httpRequestWithMessage(GET_LINK_FOR_HIT_URL, request, PGetLinkForHitResult.class,
                PGetLinkForHitResult.newBuilder());
    }

    @Override
    public PServicePollResponse poll(PServicePollRequest request) {
        return NetUtils.httpRequestWithMessage(MULTI_POLL_URL, request, PServicePollResponse.class, PServicePollResponse.newBuilder());
    }

    @Override
    public PMultiPlutoDataResponse getRequestDataForPluto(PMultiPlutoDataRequest request) {
        // The whole multi request is sent, so sub-requests for every service reach the backend,
        // not only the main service's.
        return NetUtils.httpRequestWithMessage(MULTI_GET_REQUEST_DATA_FOR_PLUTO_URL, request, PMultiPlutoDataResponse.class,
                PMultiPlutoDataResponse.newBuilder());
    }

    @Override
    public void reportCyclopsBatch(PMultiReportCyclopsBatchRequest request) {
        // No response class or builder is given and the result is ignored. The remaining arguments
        // match the legacy backend's batch call.
        NetUtils.httpRequestWithMessage(
                MULTI_REPORT_CYCLOPS_BATCH_URL, request, null, null, true, 0, false, true);
    }
}
