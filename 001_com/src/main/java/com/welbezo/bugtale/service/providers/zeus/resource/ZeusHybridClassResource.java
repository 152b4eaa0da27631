/*
 * Fetches a resource as a string from the hybrid storage service for one remote location, given by
 * a path with the hybrid prefix removed. Each retrieval checks that the settings are of hybrid
 * type and builds a HybridStorageClient from them and the connection tracker. It then fetches
 * directly for EXACT_NAME or runs a remote search for ANY_NAME and SOLE_NAME. Search outcomes,
 * including misses, go into a static bounded cache that all instances share. Errors are logged and
 * returned as null.
 */
package com.welbezo.bugtale.service.providers.zeus.resource;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.util.collections.Pair;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents Zeus resources retrieved from a remote java class file using the Hybrid Storage service.
 *
 */
public class ZeusHybridClassResource extends ZeusClassResource {

    private static final Logger logger = LoggerFactory.getLogger(ZeusHybridClassResource.class);

    /**
     * With the map's default weigher each entry counts once, so at most 250 search outcomes are
     * held, with least recently used ones evicted.
     */
    private static final int MAX_RECENTLY_FOUND_PATHS = 250;
    private static final String RESOURCE_PATH_NOT_FOUND = "";

    /**
     * Keyed by the stripped hybrid path and the identifier but not the identifier type, so
     * ANY_NAME and SOLE_NAME searches share entries.
     */
    private static final Map<Pair<String, String>, String> recentlyFoundPaths =
            new ConcurrentLinkedHashMap.Builder<Pair<String, String>, String>().maximumWeightedCapacity(MAX_RECENTLY_FOUND_PATHS).build();

    /**
     * The storage type is checked on each retrieval, not at construction, so a non-hybrid setting
     * is only reported when a resource is requested.
     */
    private final StorageProto.PStorageSettings storageSettings;
    private final HybridConnectionTracker hybridConnectionTracker;
    private final String hybridPath;

    /**
     * Creates ZeusHybridClassResource using the hybrid storage service.
     *
     * @param storageSettings storage settings including Hybrid storage settings.
     * @param hybridConnectionTracker the connection tracker for hybrid storage client.
     * @param hybridPath the hybrid path including the hybrid path start identifier.
     *
     * @return ZeusHybridClassResource using the hybrid storage service.
     */
    public static ZeusHybridClassResource from(
            StorageProto.PStorageSettings storageSettings, HybridConnectionTracker hybridConnectionTracker, String hybridPath) {
        // A null or unprefixed path is rejected, with the path itself as the exception message.
        if (!ZeusResourceUtil.isHybridPath(hybridPath)) {
            throw new IllegalArgumentException(hybridPath);
        }
        // Only the stripped path is kept, so later fetches and getSourceLocation use it without
        // the prefix.
        return new ZeusHybridClassResource(storageSettings, hybridConnectionTracker, ZeusResourceUtil.stripHybridPath(hybridPath));
    }

    private ZeusHybridClassResource(
            StorageProto.PStorageSettings storageSettings, HybridConnectionTracker hybridConnectionTracker, String hybridPath) {
        this.storageSettings = storageSettings;
        this.hybridConnectionTracker = hybridConnectionTracker;
        this.hybridPath = hybridPath;
    }

    /**
     * Retrieve string resource of requested identifier.
     */
    @Override
    public String retrieveStringResource(String resourceIdentifier, ResourceIdentifierType identifierType) {
        try {
            if (storageSettings.getStorageType() != StorageProto.PStorageType.STORAGE_TYPE_HYBRID) {
                logger.warn("Attempted to access hybrid resource for non-hybrid service.");
                return null;
            }
            StorageProto.PHybridStorageSettings hybridStorageSettings = storageSettings.getHybridStorageSettings();
            // A new client is created for every retrieval, using the shared connection tracker.
            HybridStorageClient hybridStorageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
            switch (identifierType) {
            case EXACT_NAME:
                return hybridStorageClient.simpleGet(hybridPath, resourceIdentifier);
            case ANY_NAME:
            case SOLE_NAME:
                final Pair<String, String> resourceKey = Pair.of(hybridPath, resourceIdentifier);
                final String resourcePath = recentlyFoundPaths.get(resourceKey);
                if (resourcePath != null) {
                    if (!resourcePath.equals(RESOURCE_PATH_NOT_FOUND)) {
                        // A cache hit fetches from the location returned by the earlier search
                        // instead of the base path.
                        return hybridStorageClient.simpleGet(resourcePath, resourceIdentifier);
                    } else {
                        return null;
                    }
                } else {
                    Pair<String, String> searchResult = hybridStorageClient.simpleSearch(
                            hybridPath, resourceIdentifier, identifierType == ResourceIdentifierType.SOLE_NAME);
                    // The first element of the search result is returned as the resource text, and
                    // the second is cached as the location for later direct fetches.
                    final String result = searchResult != null ? searchResult.getFirst() : null;
                    // If either element is missing, a miss is cached, though a non-null first
                    // element is still returned for this call.
                    if (searchResult == null || searchResult.getFirst() == null || searchResult.getSecond() == null) {
                        recentlyFoundPaths.put(resourceKey, RESOURCE_PATH_NOT_FOUND);
                    } else {
                        recentlyFoundPaths.put(resourceKey, searchResult.getSecond());
                    }
                    return result;
                }
            default:
                // Not reached with the current enum constants.
                logger.warn("Unexpected identifier type {}.", identifierType);
                return null;
            }
        } catch (Exception ex) {
            // The exception is passed to the logger, so its stack trace is recorded with the
            // identifier.
            logger.error("Error while getting hybrid resource {}.", resourceIdentifier, ex);
            return null;
        }
    }

    @Override
    public String getSourceLocation() {
        return hybridPath;
    }

    /**
     * Clears the cache for every instance; entries are otherwise replaced only by eviction.
     */
    public static void clearRecentlyFoundPathsCache() {
        recentlyFoundPaths.clear();
    }
}
