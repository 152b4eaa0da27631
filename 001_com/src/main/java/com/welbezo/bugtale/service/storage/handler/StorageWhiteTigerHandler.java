/*
 * Stores and reads back white tiger data through a backend chosen from the service's storage
 * settings, using the same PSilverNamerPart builder type as silver namer data. The subclass stores
 * the bytes, and on success the part is marked with the storage type. getWhiteTiger returns the
 * bytes for a built part.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageWhiteTigerHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageWhiteTigerHandler;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;

public abstract class StorageWhiteTigerHandler extends StorageHandler {
    protected StorageWhiteTigerHandler(String serviceId) {
        super(serviceId);
    }

    /**
     * Returns false without setting the storage type when the subclass store fails, so the type is
     * stamped only after a successful store.
     */
    public boolean putWhiteTiger(TailorProto.PSilverNamerPart.Builder whiteTigerBuilder,
                                 byte[] encryptedUnsanitizedBytes) {
        if (!internalPutWhiteTiger(whiteTigerBuilder, encryptedUnsanitizedBytes)) {
            return false;
        }
        whiteTigerBuilder.setStorageType(getStorageType());
        return true;
    }

    protected abstract boolean internalPutWhiteTiger(TailorProto.PSilverNamerPart.Builder whiteTigerBuilder,
                                                     byte[] encryptedUnsanitizedBytes);

    public abstract byte[] getWhiteTiger(TailorProto.PSilverNamerPart whiteTigerPart);

    /**
     * Hosted needs only the service id, while hybrid also takes the hybrid settings and connection
     * tracker. Any other storage type throws IllegalArgumentException.
     */
    public static StorageWhiteTigerHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageWhiteTigerHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageWhiteTigerHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
