/*
 * Stores and reads back silver namer data through a backend chosen from the service's storage
 * settings. putSilverNamerData lets the subclass store the bytes and fill the part builder, then
 * marks the part with the storage type. getSilverNamerData takes the built part and returns its
 * bytes from the subclass.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageSilverNamerHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageSilverNamerHandler;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;

public abstract class StorageSilverNamerHandler extends StorageHandler {
    protected StorageSilverNamerHandler(String serviceId) {
        super(serviceId);
    }

    /**
     * The storage type is set only after the subclass store succeeds; on false the part builder
     * keeps whatever storage type it had before this call.
     */
    public boolean putSilverNamerData(TailorProto.PSilverNamerPart.Builder silverNamerPartBuilder,
                                      byte[] encryptedUnsanitizedBytes) {
        if (!internalPutSilverNamerData(silverNamerPartBuilder, encryptedUnsanitizedBytes)) {
            return false;
        }
        silverNamerPartBuilder.setStorageType(getStorageType());
        return true;
    }

    protected abstract boolean internalPutSilverNamerData(TailorProto.PSilverNamerPart.Builder silverNamerPartBuilder,
                                                          byte[] encryptedUnsanitizedBytes);

    public abstract byte[] getSilverNamerData(TailorProto.PSilverNamerPart silverNamerPart);

    /**
     * Hosted needs only the service id, while hybrid also takes the hybrid settings and connection
     * tracker. Other storage types throw IllegalArgumentException.
     */
    public static StorageSilverNamerHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageSilverNamerHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageSilverNamerHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
