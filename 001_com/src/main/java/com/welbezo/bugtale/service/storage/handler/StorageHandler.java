/*
 * Base for the storage handlers: keeps the service id they work for and requires each subclass to
 * report its storage type, which the wrapper methods stamp onto protos.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.common.messages.StorageProto;

public abstract class StorageHandler {
    private final String serviceId;

    protected StorageHandler(String serviceId) {
        this.serviceId = serviceId;
    }

    protected String getServiceId() {
        return serviceId;
    }

    protected abstract StorageProto.PStorageType getStorageType();
}
