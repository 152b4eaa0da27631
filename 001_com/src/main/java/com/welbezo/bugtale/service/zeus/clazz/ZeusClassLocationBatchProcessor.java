/*
 * Writes a list of class locations into local storage through two batches: one for location
 * strings and one for class sources. Callers call initialize first, then handle, then close;
 * handle uses both batches and expects them to exist. For each entry, a missing checksum is looked
 * up from the agent by loader index and class hash. A missing location id is obtained by adding
 * the location string to the locations batch. The checksum and location id are then added together
 * as a source. Close flushes the locations batch before the classes batch, and only if both
 * succeed does it tell the agent its pending source locations were handled.
 */
package com.welbezo.bugtale.service.zeus.clazz;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.sources.ZeusSources;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Batch processor for updating the database with class location storage. It is in charge of inserting
 * sources into the local storage, and is also responsible for both inserting and looking up the location
 * (i.e. the string value). Elements that fail are logged and skipped, without any wait / retry.
 *
 */
public class ZeusClassLocationBatchProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ZeusClassLocationBatchProcessor.class);

    private final ZeusSources sources;
    private final ZeusAgent agent;
    /**
     * Both batches are null until initialize succeeds, and are set back to null by close.
     */
    private ZeuSqliteBatch classesBatch;
    private ZeuSqliteBatch locationsBatch;

    public ZeusClassLocationBatchProcessor(ZeusAgent agent, ZeusSources sources) {
        this.agent = agent;
        this.sources = sources;
        classesBatch = null;
        locationsBatch = null;
    }

    /**
     * If the locations batch cannot be created, the classes batch already opened is closed and
     * cleared, so a failed call leaves no batch open and both fields null.
     */
    public boolean initialize() {
        classesBatch = sources.createClassesBatch();
        if (classesBatch == null) {
            logger.error("Unable to create local class storage sources batch, processing aborted!");
            return false;
        }
        locationsBatch = sources.createLocationBatch();
        if (locationsBatch == null) {
            logger.error("Unable to create local class storage locations batch, processing aborted!");
            classesBatch.close();
            classesBatch = null;
            return false;
        }
        return true;
    }

    /**
     * Returns true even when entries were skipped or failed to add; such failures are only logged,
     * and only when ZeusManager.shouldLog allows it.
     */
    public boolean handle(List<ZeusClassLocation> locations) {
        AgentPid agentPid = agent.getPid();
        if (ZeusManager.shouldLog()) {
            logger.info("Start handling agent {} ({} pending sources) (has pending location id: {})", agentPid, locations.size(), (agent.getPendingSourceLocationId() != null));
        }
        try {
            // The push is matched by the pop in the finally block, so the throttling stack stays
            // balanced even if an exception leaves the loop.
            ThrottlingManager.getInstance().push("ZeusClassLocationBatchProcessor.handle");
            for (ZeusClassLocation location: locations) {
                // Throttles once per entry.
                ThrottlingManager.getInstance().throttle();
                boolean isClassLocation = location.getIsClassLocation();
                Long checksumHashObj = location.getChecksumHash();
                if (checksumHashObj == null) {
                    long loaderIndex = location.getLoaderIndex();
                    long classHash = location.getClassHash();
                    checksumHashObj = agent.getChecksumHash(loaderIndex, classHash);
                    if (checksumHashObj == null) {
                        if (ZeusManager.shouldLog()) {
                            logger.error("Unable to add class location, checksum not found {}: {}.", agentPid, location);
                        }
                        continue;
                    }
                }
                Long locationIdObj = location.getLocationId();
                if (locationIdObj == null) {
                    String locationStr = location.getLocation();
                    // The third argument is the negation of isClassLocation.
                    locationIdObj = sources.addLocation(locationsBatch, locationStr, !isClassLocation);
                    if (locationIdObj == null) {
                        if (ZeusManager.shouldLog()) {
                            logger.error("Unable to add class location, location id not found {}: {}.", agentPid, location);
                        }
                        continue;
                    }
                }
                // Unboxing cannot fail here, because each null case above ends with continue.
                long checksumHash = checksumHashObj;
                long locationId = locationIdObj;
                if (!sources.addSource(classesBatch, checksumHash, locationId, isClassLocation)) {
                    if (ZeusManager.shouldLog()) {
                        logger.error("Error adding source location {} (agent {}) ", location, agentPid);
                    }
                }
            }
            return true;
        } finally {
            ThrottlingManager.getInstance().pop();
        }
    }

    public boolean close() {
        if (ZeusManager.shouldLog()) {
            logger.info("Handling pending sources done");
        }
        try {
            // A null classes batch means initialize did not succeed or close already ran, so there
            // is nothing to flush.
            if (classesBatch == null) {
                return false;
            }
            // If the locations flush fails, the classes batch is closed rather than flushed, and
            // the agent is not notified.
            if (locationsBatch.flushAndClose() == null) {
                classesBatch.close();
                return false;
            }
            if (classesBatch.flushAndClose() == null) {
                return false;
            }
            // Reached only when both flushAndClose calls returned non-null.
            agent.pendingSourceLocationHandled();
            return true;
        } finally {
            // Clearing both fields in finally makes a second close return false at the null check.
            locationsBatch = null;
            classesBatch = null;
        }
    }

}
