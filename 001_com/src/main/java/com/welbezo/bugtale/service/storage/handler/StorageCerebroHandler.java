/*
 * Stores cerebro snapshot bytes through a backend chosen from the service's storage settings, then
 * stamps the snapshot builder with that backend's storage type. Subclasses do the actual store in
 * internalPutCerebroData, and putCerebroData wraps it so the type is set only after a successful
 * store.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageCerebroHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageCerebroHandler;
import com.welbezo.common.messages.CerebroProto;
import com.welbezo.common.messages.StorageProto;

public abstract class StorageCerebroHandler extends StorageHandler {
    protected StorageCerebroHandler(String serviceId) {
        super(serviceId);
    }

    /**
     * Returns false without setting the storage type when the subclass store fails; this method
     * does not undo any builder changes the subclass made before failing.
     */
    public boolean putCerebroData(CerebroProto.PCerebroSnapshot.Builder cerebroSnapshotBuilder,
                                  byte[] encryptedCerebroBytes) {
        if (!internalPutCerebroData(cerebroSnapshotBuilder, encryptedCerebroBytes)) {
            return false;
        }
        cerebroSnapshotBuilder.setStorageType(getStorageType());
        return true;
    }

    protected abstract boolean internalPutCerebroData(CerebroProto.PCerebroSnapshot.Builder cerebroSnapshotBuilder,
                                                      byte[] encryptedCerebroBytes);

    /**
     * Hosted handlers need only the service id, while hybrid handlers also get the hybrid settings
     * and the service's connection tracker. Any other storage type throws
     * IllegalArgumentException, so a new type needs a case here.
     */
    public static StorageCerebroHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageCerebroHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageCerebroHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
