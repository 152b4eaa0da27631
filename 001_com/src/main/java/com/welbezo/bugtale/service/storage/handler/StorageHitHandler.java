/*
 * Connects the hit data in a HitBatchStorageData to the add-hit protos, using a backend chosen
 * from the service's storage settings. Subclasses fill per-hit requests and the upload proto from
 * the batch, build the live hit buffer, and resolve hit data ids for a whole batch. The public
 * batch method then stamps the batch with the backend's storage type.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.data.HitBatchStorageData;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageHitHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageHitHandler;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.StorageProto;

import java.nio.ByteBuffer;

public abstract class StorageHitHandler extends StorageHandler {

    protected StorageHitHandler(String serviceId) {
        super(serviceId);
    }

    public abstract ByteBuffer buildLiveHitBuffer(byte[] hitData, byte[] encryptedHitData, byte[] unsanitizedData, int index);

    public abstract void fillAddHitRequestWithStorageData(ServiceProto.PAddHitRequest.Builder addHitRequestBuilder,
                                                          HitBatchStorageData hitBatchStorageData,
                                                          int hitIndex);

    public abstract void fillUploadHitDataWithStorageData(ServiceProto.PUploadHitData.Builder uploadHitDataBuilder,
                                                          ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                                                          HitBatchStorageData hitBatchStorageData);

    /**
     * Sets the storage type on the batch only when the subclass step returns true; on false this
     * method leaves the storage type unset.
     */
    public boolean fillAddHitRequestBatchWithActualHitDataId(ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                                                             HitBatchStorageData hitBatchStorageData) {
        if (!internalAddHitRequestBatchWithActualHitDataId(addHitBatchBuilder, hitBatchStorageData)) {
            return false;
        }
        addHitBatchBuilder.setStorageType(getStorageType());
        return true;
    }

    protected abstract boolean internalAddHitRequestBatchWithActualHitDataId(ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                                                                             HitBatchStorageData hitBatchStorageData);


    /**
     * Hosted needs only the service id, while hybrid also takes the hybrid settings and connection
     * tracker. Any other storage type throws IllegalArgumentException.
     */
    public static StorageHitHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageHitHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageHitHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
