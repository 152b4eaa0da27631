/*
 * Stores overmind snapshot bytes through a backend chosen from the service's storage settings and
 * records on the snapshot builder which storage type holds them. The subclass store runs first,
 * and the storage type is written only if it reports success.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageOvermindHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageOvermindHandler;
import com.welbezo.common.messages.OvermindProto;
import com.welbezo.common.messages.StorageProto;

public abstract class StorageOvermindHandler extends StorageHandler {
    protected StorageOvermindHandler(String serviceId) {
        super(serviceId);
    }

    /**
     * Returns false without touching the storage type when internalPutOvermindData fails; this
     * method does not roll back builder fields the subclass set before failing.
     */
    public boolean putOvermindData(OvermindProto.POvermindSnapshot.Builder overmindSnapshotBuilder,
                                   byte[] encryptedOvermindBytes) {
        if (!internalPutOvermindData(overmindSnapshotBuilder, encryptedOvermindBytes)) {
            return false;
        }
        overmindSnapshotBuilder.setStorageType(getStorageType());
        return true;
    }

    protected abstract boolean internalPutOvermindData(OvermindProto.POvermindSnapshot.Builder overmindSnapshotBuilder,
                                                       byte[] encryptedOvermindBytes);

    /**
     * Hosted handlers take only the service id, while hybrid handlers also get the hybrid settings
     * and connection tracker. Any other storage type throws IllegalArgumentException.
     */
    public static StorageOvermindHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageOvermindHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageOvermindHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
