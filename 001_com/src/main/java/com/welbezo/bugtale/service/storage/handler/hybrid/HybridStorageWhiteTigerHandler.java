/*
 * Stores white tiger data on the hybrid storage server under its own storage context and fetches
 * it back, following the same flow as the silver namer handler. internalPutWhiteTiger uploads the
 * encrypted bytes under a fresh "HYB_WTGR_" ID. Only when the put succeeded does it write that ID
 * into the builder's hybrid silver namer ID field, because the white tiger is carried in a
 * PSilverNamerPart. getWhiteTiger reads the same field but fetches from the white tiger context,
 * whereas the silver namer handler reads that field with a different context.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.storage.handler.StorageWhiteTigerHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;
import com.welbezo.common.util.unique.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welbezo.bugtale.service.storage.hybrid.HybridStorageConstants.STORAGE_CONTEXT_WHITE_TIGER;

public class HybridStorageWhiteTigerHandler extends StorageWhiteTigerHandler {

    private final Logger logger = LoggerFactory.getLogger(HybridStorageWhiteTigerHandler.class);

    private final HybridStorageClient storageClient;

    public HybridStorageWhiteTigerHandler(
            String serviceId,
            StorageProto.PHybridStorageSettings hybridStorageSettings,
            HybridConnectionTracker hybridConnectionTracker) {
        super(serviceId);
        // Its own client, but the tracker is shared with the other handlers that received it.
        storageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
    }

    @Override
    protected StorageProto.PStorageType getStorageType() {
        return StorageProto.PStorageType.STORAGE_TYPE_HYBRID;
    }

    @Override
    protected boolean internalPutWhiteTiger(
            TailorProto.PSilverNamerPart.Builder whiteTigerBuilder,
            byte[] encryptedUnsanitizedBytes) {

        // Upload the white-tiger to the storage server.
        String whiteTigerHybridId = uploadWhiteTiger(encryptedUnsanitizedBytes);

        // Check if white-tiger was uploaded.
        if (whiteTigerHybridId == null) {
            logger.error("Error storing snapshot symbol table in storage server ({} bytes).",
                    encryptedUnsanitizedBytes.length);
            // The builder keeps no hybrid ID when the upload fails.
            return false;
        }

        // Store the white-tiger ID in the silver namer part.
        whiteTigerBuilder.setHybridSilverNamerId(whiteTigerHybridId);

        return true;
    }

    @Override
    public byte[] getWhiteTiger(TailorProto.PSilverNamerPart whiteTiger) {
        String whiteTigerId = whiteTiger.getHybridSilverNamerId();
        // The context must match the one used in uploadWhiteTiger. The result is null when the
        // server does not answer 200 or the call throws.
        return storageClient.get(getServiceId(), STORAGE_CONTEXT_WHITE_TIGER, whiteTigerId);
    }

    private String uploadWhiteTiger(byte[] encryptedUnsanitizedBytes) {
        // Generate a random unique whiteTiger ID for the hybrid storage server.
        String whiteTigerId = "HYB_WTGR_" + UUIDUtils.generateSafeUUID();

        // Upload snapshot symbol table data to storage server.
        boolean uploadSuccessful = storageClient.put(
                getServiceId(), STORAGE_CONTEXT_WHITE_TIGER, whiteTigerId, encryptedUnsanitizedBytes);
        // Returning null here is what makes internalPutWhiteTiger log the error and return false.
        if (!uploadSuccessful) {
            return null;
        }

        // (Optional) Print verbose logging.
        if (ServiceConfigHelper.isVerboseLogging()) {
            logger.debug("Hybrid white tiger uploaded ({} bytes). whiteTigerId: {}",
                    encryptedUnsanitizedBytes.length, whiteTigerId);
        }

        return whiteTigerId;
    }
}
