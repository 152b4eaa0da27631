/*
 * Moves encrypted class source code out of the processed class data and onto the hybrid storage
 * server, leaving a random ID in its place. internalPutSourceCode uploads the bytes through
 * uploadSourceCodeData, then blanks the builder's encrypted data and records the ID.
 * internalToSourceCodeInfo copies that ID into a source code info message whose encrypted field is
 * emptied too. A preview request that carries a hybrid source code ID is resolved by
 * internalGetSourceCode, which fetches the bytes under the source code context.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.storage.handler.StorageSourceCodeHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;
import com.welbezo.common.util.unique.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welbezo.bugtale.service.storage.hybrid.HybridStorageConstants.STORAGE_CONTEXT_SOURCE_CODE;

public class HybridStorageSourceCodeHandler extends StorageSourceCodeHandler {

    private final Logger logger = LoggerFactory.getLogger(HybridStorageSourceCodeHandler.class);

    private final HybridStorageClient storageClient;

    public HybridStorageSourceCodeHandler(
            String serviceId,
            StorageProto.PHybridStorageSettings hybridStorageSettings,
            HybridConnectionTracker hybridConnectionTracker) {
        super(serviceId);
        // The client is per handler but the tracker is shared, so successful calls here refresh
        // the connection time seen elsewhere.
        storageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
    }

    @Override
    protected StorageProto.PStorageType getStorageType() {
        return StorageProto.PStorageType.STORAGE_TYPE_HYBRID;
    }

    @Override
    protected boolean internalPutSourceCode(
            TailorProto.PProcessedClassData.Builder classBuilder,
            byte[] encryptedSourceCode) {

        // Upload the source-code data to the storage server.
        String hybridSourceCodeId = uploadSourceCodeData(encryptedSourceCode);

        // Check if the source-code was uploaded.
        if (hybridSourceCodeId == null) {
            logger.error("Error storing source-code in storage server ({} bytes).",
                    encryptedSourceCode.length);
            // On failure neither the encrypted data field nor the ID is touched, so the class data
            // keeps whatever the caller had put there.
            return false;
        }

        // Put the source-code ID in the processed class data.
        classBuilder.setEncryptedData(ByteString.EMPTY);
        classBuilder.setHybridSourceCodeId(hybridSourceCodeId);

        return true;
    }

    @Override
    protected void internalToSourceCodeInfo(
            ServiceProto.PSourceCodeInfo.Builder infoBuilder,
            TailorProto.PProcessedClassData classOutput) {

        // Matches internalPutSourceCode: the info message carries the ID and no inline bytes.
        infoBuilder.setEncryptedSourceCode(ByteString.EMPTY);
        infoBuilder.setHybridSourceCodeId(classOutput.getHybridSourceCodeId());
    }

    @Override
    protected byte[] internalGetSourceCode(TailorProto.PTailorRequestPreview previewRequest) {

        // Check if this request holds a source-code ID from the hybrid storage server.
        if (!previewRequest.hasHybridSourceCodeId()) {
            return null;
        }

        String hybridSourceCodeId = previewRequest.getHybridSourceCodeId();
        if (Strings.isNullOrEmpty(hybridSourceCodeId)) {
            return null;
        }

        // (Optional) Print verbose logging.
        if (ServiceConfigHelper.isVerboseLogging()) {
            logger.debug("Retrieving hybrid source code for preview. hybridSourceCodeId: {}",
                    hybridSourceCodeId);
        }

        return storageClient.get(getServiceId(), STORAGE_CONTEXT_SOURCE_CODE, hybridSourceCodeId);
    }

    private String uploadSourceCodeData(byte[] encryptedSourceCode) {
        // Generate a random unique source-code ID for the hybrid storage server.
        String hybridSourceCodeId = "HYB_SC_" + UUIDUtils.generateSafeUUID();
        // Upload data to storage server.
        boolean uploadSuccessful = storageClient.put(
                getServiceId(), STORAGE_CONTEXT_SOURCE_CODE, hybridSourceCodeId, encryptedSourceCode);
        if (!uploadSuccessful) {
            // The generated ID is discarded on failure, so the caller gets null and logs the
            // error.
            return null;
        }
        // (Optional) Print verbose logging.
        if (ServiceConfigHelper.isVerboseLogging()) {
            logger.debug("Hybrid source code data uploaded ({} bytes). hybridSourceCodeId: {}",
                    encryptedSourceCode.length, hybridSourceCodeId);
        }
        return hybridSourceCodeId;
    }
}
