/*
 * Stores silver namer data on the hybrid storage server and fetches it back, using a
 * HybridStorageClient built from the given settings and connection tracker. On a put,
 * internalPutSilverNamerData calls uploadSilverNamerData, which makes a fresh random ID and sends
 * the encrypted bytes under the silver namer context. The ID comes back only when the put
 * succeeded, and it is then written into the part builder. getSilverNamerData later reads that ID
 * from the part and fetches the bytes with the same service ID and context.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.storage.handler.StorageSilverNamerHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;
import com.welbezo.common.util.unique.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welbezo.bugtale.service.storage.hybrid.HybridStorageConstants.STORAGE_CONTEXT_SILVER_NAMER;

public class HybridStorageSilverNamerHandler extends StorageSilverNamerHandler {

    private final Logger logger = LoggerFactory.getLogger(HybridStorageSilverNamerHandler.class);

    private final HybridStorageClient storageClient;

    public HybridStorageSilverNamerHandler(
            String serviceId,
            StorageProto.PHybridStorageSettings hybridStorageSettings,
            HybridConnectionTracker hybridConnectionTracker) {
        super(serviceId);
        // Each handler builds its own client, but the tracker is kept by reference, so successful
        // calls made here update the same timing that other holders of that tracker read.
        storageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
    }

    @Override
    protected StorageProto.PStorageType getStorageType() {
        return StorageProto.PStorageType.STORAGE_TYPE_HYBRID;
    }

    @Override
    protected boolean internalPutSilverNamerData(
            TailorProto.PSilverNamerPart.Builder silverNamerPartBuilder,
            byte[] encryptedUnsanitizedBytes) {

        // Upload the silver namer data to the storage server.
        String silverNamerDataId = uploadSilverNamerData(encryptedUnsanitizedBytes);

        // Check if silver namer data was uploaded.
        if (silverNamerDataId == null) {
            logger.error("Error storing global symbol table in storage server ({} bytes).",
                    encryptedUnsanitizedBytes.length);
            // The builder is left unchanged on failure, so the part gets no hybrid ID for these
            // bytes.
            return false;
        }

        // Store the silver namer ID in the silver namer part.
        silverNamerPartBuilder.setHybridSilverNamerId(silverNamerDataId);

        return true;
    }

    @Override
    public byte[] getSilverNamerData(TailorProto.PSilverNamerPart silverNamerPart) {
        String silverNamerDataId = silverNamerPart.getHybridSilverNamerId();
        // Yields null when the server answers with anything but 200 or the call throws, because
        // HybridStorageClient.get logs those failures and does not rethrow them.
        return storageClient.get(getServiceId(), STORAGE_CONTEXT_SILVER_NAMER, silverNamerDataId);
    }

    private String uploadSilverNamerData(byte[] encryptedUnsanitizedBytes) {
        // Generate a random unique silver namer ID for the hybrid storage server.
        String silverNamerDataId = "HYB_SNMR_" + UUIDUtils.generateSafeUUID();

        // Upload data to storage server.
        boolean uploadSuccessful = storageClient.put(
                getServiceId(), STORAGE_CONTEXT_SILVER_NAMER, silverNamerDataId, encryptedUnsanitizedBytes);
        // The ID is dropped on a failed put, so internalPutSilverNamerData writes only a key that
        // the server acknowledged with a 200.
        if (!uploadSuccessful) {
            return null;
        }

        // (Optional) Print verbose logging.
        if (ServiceConfigHelper.isVerboseLogging()) {
            logger.debug("Hybrid silver namer data uploaded ({} bytes). silverNamerDataId: {}",
                    encryptedUnsanitizedBytes.length, silverNamerDataId);
        }

        return silverNamerDataId;
    }
}
