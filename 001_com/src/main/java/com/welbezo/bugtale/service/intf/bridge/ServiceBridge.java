package com.welbezo.bugtale.service.intf.bridge;

import a.SBN;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.KeyProto.PRawRequestKey;
import com.welbezo.common.messages.ServicePushProto.PResetSnapshotRequest;
import com.welbezo.common.messages.ServicePushProto.PServicePushMessage;
import com.welbezo.common.messages.TandemProto.PAgentsResetSnapshotRequest;
import com.welbezo.common.messages.TandemProto.PEncodeTinyKeysRequest;
import com.welbezo.common.messages.TandemProto.PGetPropertyRequest;
import com.welbezo.common.messages.TandemProto.PGetPropertyResponse;
import com.welbezo.common.messages.TandemProto.PHandlePushMessageRequest;
import com.welbezo.common.messages.TandemProto.PMultiEncodeTinyKeysRequest;
import com.welbezo.common.messages.TandemProto.PMultiEncodeTinyKeysResponse;
import com.welbezo.common.messages.TandemProto.PNativeServiceLogRequest;
import com.welbezo.common.messages.TandemProto.PNativeServiceLogResponse;
import com.welbezo.common.messages.TandemProto.PRunProcessAsOriginatorPid;
import com.welbezo.common.messages.TandemProto.PRunProcessAsOriginatorPidResponse;
import com.welbezo.common.messages.TandemProto.PSingleAgentResetRequest;
import com.welbezo.common.messages.TandemProto.PTandemJavaRequest;
import com.welbezo.common.messages.TandemProto.PTandemJavaResponse;
import com.welbezo.common.util.collections.Pair;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.TIntObjectMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.AGENT_RESET_SNAPSHOT;
import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.BUILD_NATIVE_SERVICE_LOG;
import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.GET_PROPERTY;
import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.HANDLE_PUSH_MESSAGE;
import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.MULTI_ENCODE_TINY_KEYS;
import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.RUN_PROCESS_AS_ORIGINATOR_PID;
import static com.welbezo.common.messages.TandemProto.PTandemJavaRequestType.UPDATE_FACELESS_SETTINGS;
import static com.welbezo.common.messages.TandemProto.PTandemJavaResponseCode.TJR_ERROR;
import static com.welbezo.common.messages.TandemProto.PTandemJavaResponseCode.TJR_SUCCESS;

public class ServiceBridge {
    private static final Logger logger = LoggerFactory.getLogger(ServiceBridge.class);

    /**
     * ServiceConfigHelper.initialize runs only after SBN.sni has received the pointer.
     */
    public static void setNativeInterface(long intfPtr) {
        SBN.sni(intfPtr);
        ServiceConfigHelper.initialize();
    }

    /**
     * The result is discarded, so a failed send is silent here.
     */
    public static void handlePushMessage(PServicePushMessage servicePushMessage) {
        PTandemJavaRequest.Builder request = PTandemJavaRequest.newBuilder();
        request.setType(HANDLE_PUSH_MESSAGE);

        PHandlePushMessageRequest.Builder hpm = PHandlePushMessageRequest.newBuilder();
        hpm.setMessage(servicePushMessage);

        request.setHandlePushMessage(hpm.build());

        sendRequest(request.build());
    }

    /**
     * Builds one PSingleAgentResetRequest per (request, pid) pair. Example: two requests with 3
     * and 2 pids give 5 entries, and 5 is logged. An empty list still sends a request with no
     * entries, and the response is ignored.
     */
    public static void agentResetSnapshot(List<Pair<PResetSnapshotRequest, List<Integer>>> resetSnapshotAgentPidsCollection) {
        PAgentsResetSnapshotRequest.Builder resetSnapshotRequestBuilder = PAgentsResetSnapshotRequest.newBuilder();

        for (Pair<PResetSnapshotRequest, List<Integer>> resetSnapshotAgentPidsData : resetSnapshotAgentPidsCollection) {
            PResetSnapshotRequest resetSnapshotRequest = resetSnapshotAgentPidsData.getFirst();

            List<Integer> agentPids = resetSnapshotAgentPidsData.getSecond();
            for (int agentPid : agentPids) {
                // A fresh raw key is built for each pid, even though it depends only on the outer
                // request.
                PRawRequestKey rawRequestKey = KeyUtil.createRawRequestKey(resetSnapshotRequest.getRequestKey());
                PSingleAgentResetRequest agentResetSnapshot = PSingleAgentResetRequest.newBuilder()
                        .setRawRequestKey(rawRequestKey)
                        .setPid(agentPid)
                        .build();

                resetSnapshotRequestBuilder.addAgentResetRequests(agentResetSnapshot);
            }
        }

        logger.info("Sending reset snapshot request to {} agents.", resetSnapshotRequestBuilder.getAgentResetRequestsCount());

        PTandemJavaRequest request = PTandemJavaRequest.newBuilder()
                .setType(AGENT_RESET_SNAPSHOT)
                .setAgentResetSnapshot(resetSnapshotRequestBuilder.build())
                .build();

        sendRequest(request);
    }

    /**
     * Returns null when the native call fails, the reply cannot be parsed, or it carries
     * TJR_ERROR.
     */
    public static PNativeServiceLogResponse buildNativeServiceLog() {
        PTandemJavaRequest.Builder request = PTandemJavaRequest.newBuilder();
        request.setType(BUILD_NATIVE_SERVICE_LOG);

        PNativeServiceLogRequest.Builder nslr = PNativeServiceLogRequest.newBuilder();
        request.setNativeServiceLog(nslr.build());

        PTandemJavaResponse response = sendRequest(request.build());
        if (response == null) {
            return null;
        }

        return response.getNativeServiceLog();
    }

    public static PRunProcessAsOriginatorPidResponse runProcessAsSessionId(PRunProcessAsOriginatorPid process) {
        PTandemJavaRequest.Builder request = PTandemJavaRequest.newBuilder();
        request.setType(RUN_PROCESS_AS_ORIGINATOR_PID);
        request.setRunProcessAsOriginatorPid(process);

        PTandemJavaResponse response = sendRequest(request.build());
        if (response == null) {
            return null;
        }

        return response.getRunProcessAsOriginatorPid();
    }

    /**
     * One sub-request is sent per service id, holding all of its tiny keys. Example: {7: [10, 11],
     * 9: [12]} gives two sub-requests. Any code other than TJR_SUCCESS yields null.
     */
    public static PMultiEncodeTinyKeysResponse encodeTinyKeys(TIntObjectMap<TLongCollection> tinyKeysMap) {
        PMultiEncodeTinyKeysRequest.Builder mainRequest = PMultiEncodeTinyKeysRequest.newBuilder();

        TIntObjectIterator<TLongCollection> iter = tinyKeysMap.iterator();
        while (iter.hasNext()) {
            iter.advance();
            final int numericServiceId = iter.key();
            final TLongCollection tinyKeys = iter.value();

            PEncodeTinyKeysRequest.Builder subRequest = PEncodeTinyKeysRequest.newBuilder()
                    .setServiceUniqueKey(numericServiceId);
            TLongIterator iter2 = tinyKeys.iterator();
            while (iter2.hasNext()) {
                final long tinyKey = iter2.next();
                subRequest.addTinyKeys(tinyKey);
            }

            mainRequest.addSubRequests(subRequest);
        }

        PTandemJavaRequest request = PTandemJavaRequest.newBuilder().setType(MULTI_ENCODE_TINY_KEYS)
                .setMultiEncodeTinyKeysRequest(mainRequest).build();

        PTandemJavaResponse response = sendRequest(request);
        if (response != null && response.getCode() == TJR_SUCCESS) {
            return response.getMultiEncodeTinyKeysResponse();
        }

        return null;
    }

    /**
     * A null property returns null without a native call. A null result therefore cannot tell a
     * failure apart from an absent value.
     */
    public static String getProperty(String property) {
        if (property == null) {
            return null;
        }

        PGetPropertyRequest getPropertyRequest = PGetPropertyRequest.newBuilder()
                .setProperty(property)
                .build();

        PTandemJavaRequest request = PTandemJavaRequest.newBuilder()
                .setType(GET_PROPERTY)
                .setGetPropertyRequest(getPropertyRequest)
                .build();

        PTandemJavaResponse response = sendRequest(request);
        if (response != null && response.getCode() == TJR_SUCCESS) {
            PGetPropertyResponse getPropertyResponse = response.getGetPropertyResponse();
            if (getPropertyResponse == null) {
                return null;
            }

            return getPropertyResponse.getValue();
        }

        return null;
    }

    /**
     * The response is ignored, so a failed update is not reported.
     */
    public static void updateSettings(PServiceFacelessSettings settings) {
        PTandemJavaRequest request = PTandemJavaRequest.newBuilder()
                .setType(UPDATE_FACELESS_SETTINGS)
                .setUpdateFacelessSettings(settings)
                .build();

        sendRequest(request);
    }

    /**
     * Collapses the three failures into null: no bytes returned, bytes that do not parse, and
     * TJR_ERROR. Any other code is passed through. That is why some callers also require
     * TJR_SUCCESS.
     */
    private static PTandemJavaResponse sendRequest(PTandemJavaRequest request) {
        byte[] responseBytes = SBN.m(request.toByteArray());
        if (responseBytes == null) {
            return null;
        }

        PTandemJavaResponse response;
        try {
            response = PTandemJavaResponse.parseFrom(responseBytes);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }

        if (response.getCode() == TJR_ERROR){
            return null;
        }

        return response;
    }
}
