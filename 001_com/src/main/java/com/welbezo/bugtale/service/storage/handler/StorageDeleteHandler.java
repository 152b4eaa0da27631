/*
 * Deletes stored records for a service, using a backend chosen from the service's storage
 * settings. Subclasses implement delete and can use toRecords to turn a push delete request into
 * StorageRecord entries. Each entry is scoped by this handler's service id and a context string.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageDeleteHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageDeleteHandler;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.storage.StorageRecord;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StorageDeleteHandler extends StorageHandler {
    private static final Logger logger = LoggerFactory.getLogger(StorageDeleteHandler.class);

    protected StorageDeleteHandler(String serviceId) {
        super(serviceId);
    }

    public abstract boolean delete(ServicePushProto.PStorageDeleteRequest deleteRequest);

    /**
     * Flattens each record's keys into one StorageRecord per key, all tagged with that record's
     * context string. Example: a record with context STORAGE_CONTEXT_HITS and keys a and b yields
     * two records with context "hits". A record whose context has no mapping is logged and
     * skipped. A record with no keys adds nothing, and an empty request gives an empty list.
     */
    protected List<StorageRecord> toRecords(ServicePushProto.PStorageDeleteRequest deleteRequest) {
        List<StorageRecord> result = Lists.newArrayList();
        for (ServicePushProto.PStorageDeleteRecord deleteRecord : deleteRequest.getRecordList()) {
            StorageProto.PStorageContext storageContext = deleteRecord.getContext();
            String context = toContextString(storageContext);
            if (Strings.isNullOrEmpty(context)) {
                logger.warn("Unknown storage server context: {}.", storageContext);
                continue;
            }

            for (String key : deleteRecord.getKeysList()) {
                result.add(StorageRecord.from(getServiceId(), context, key));
            }
        }
        return result;
    }

    /**
     * Returns null for any context not listed, which toRecords treats as unknown; a new context
     * needs a case here, or its keys are left out of the result.
     */
    private String toContextString(StorageProto.PStorageContext storageContext) {
        switch (storageContext) {
            case STORAGE_CONTEXT_HITS: return "hits";
            case STORAGE_CONTEXT_SILVER_NAMER: return "silver-namer";
            case STORAGE_CONTEXT_SOURCE_CODE: return "source-code";
            case STORAGE_CONTEXT_CEREBRO: return "cerebro";
            case STORAGE_CONTEXT_OVERMIND: return "overmind";
            case STORAGE_CONTEXT_WHITE_TIGER: return "white-tiger";
            default:
                return null;
        }
    }

    /**
     * Hosted takes only the service id, hybrid also takes the hybrid settings and connection
     * tracker, and any other type throws IllegalArgumentException.
     */
    public static StorageDeleteHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageDeleteHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageDeleteHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
