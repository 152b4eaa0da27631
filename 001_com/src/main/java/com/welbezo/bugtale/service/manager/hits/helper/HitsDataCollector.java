/*
 * Accumulates, for one service id, hits with their participating classes, a long-to-long fallback
 * map, storage data, files to delete, and throttle and error counters, then hands everything to a
 * HitBatchConstructTask. Callers fill the collector through the add and increment methods and then
 * call processHits, which resolves the service's face, builds the task with this collector, and
 * runs it inline or queues it depending on unchained mode. Queued files are deleted at the end of
 * processHits on every path.
 */
package com.welbezo.bugtale.service.manager.hits.helper;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.hits.HitBatchConstructTask;
import com.welbezo.bugtale.service.storage.data.HitStorageData;
import com.welbezo.common.messages.AgentProto;

import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitsDataCollector {

    protected final Logger logger = LoggerFactory.getLogger(HitsDataCollector.class);

    protected final String serviceId;
    private final HitsParticipatingClasses hitsParticipatingClasses;
    /**
     * Returned as-is by tinyKeysMap; processHits still builds a task when this map has entries
     * even if no hits were collected.
     */
    private final TLongLongMap tinyKeysFallbackMap;
    private final List<HitStorageData> hitStorageDatas;
    private final List<File> filesToRemove;

    protected int throttledCount;
    protected int errorCount;

    private HitsDataCollector(final String serviceId) {
        this.serviceId = serviceId;
        this.hitsParticipatingClasses = new HitsParticipatingClasses();
        this.tinyKeysFallbackMap = new TLongLongHashMap();
        this.hitStorageDatas = Lists.newArrayList();
        this.filesToRemove = Lists.newArrayList();
        this.throttledCount = 0;
        this.errorCount = 0;
    }

    public void addHit(final AgentProto.PInternalAddHit addHit, final Map<String, TLongSet> participatingClasses) {
        this.hitsParticipatingClasses.addHit(addHit, participatingClasses);
    }

    /**
     * Drops the most recently added hit; with no hits the underlying list throws
     * IndexOutOfBoundsException.
     */
    public void removeLastHit() {
        this.hitsParticipatingClasses.removeLast();
    }

    public HitsParticipatingClasses hits() {
        return this.hitsParticipatingClasses;
    }

    public int hitsCount() {
        return this.hitsParticipatingClasses.size();
    }

    public TLongLongMap tinyKeysMap() {
        return this.tinyKeysFallbackMap;
    }

    public List<HitStorageData> storageDatas() {
        return this.hitStorageDatas;
    }

    public void addStorageData(final HitStorageData storageData) {
        this.hitStorageDatas.add(storageData);
    }

    public void addFileToRemove(final File file) {
        this.filesToRemove.add(file);
    }

    /**
     * Reports the current counters without resetting them, so a second call reports the same
     * values again.
     */
    public void reportSnapshotStatistics() {
        ServiceManager.getInstance().getPlutoManager().reportSnapshotThrottled(this.throttledCount);
        ServiceManager.getInstance().getPlutoManager().reportSnapshotError(this.errorCount);
    }

    public int getThrottledCount() {
        return this.throttledCount;
    }

    public void incThrottledCount() {
        this.throttledCount++;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public void incErrorCount() {
        this.errorCount++;
    }

    public void processHits(final int purgedCount) {
        final HitsDataCollector dataCollector = this;
        ServiceManager.getInstance().withFace(this.serviceId, new ServiceManager.FaceInvoker<Object>() {
            @Override
            public Object invoke(ServiceFace serviceFace) {
                try {
                    // With both sources empty the task would have nothing to build, so processing
                    // stops here; the finally block still runs cleanup.
                    if (hitsCount() == 0 && tinyKeysMap().isEmpty()) {
                        logger.info("Data collector: No hits to process. PC: {}, TC: {}, EC: {}.", purgedCount,
                                throttledCount, errorCount);
                        return null;
                    }

                    final HitBatchConstructTask hitBatchConstructTask =
                            new HitBatchConstructTask(serviceFace, dataCollector, purgedCount);
                    // In unchained mode the task goes to the shared hits executor and this method
                    // returns without waiting; otherwise it runs on the calling thread.
                    if (ServiceConfigHelper.isUnchainedMode()) {
                        ServiceManager.getInstance().pushHitsExecutorTask(hitBatchConstructTask);
                    } else {
                        hitBatchConstructTask.run();
                    }
                } finally {
                    cleanup();
                }
                return null;
            }

            @Override
            public Object faceNotFound() {
                logger.error("Failed getting face for {}, dropping {} hits.", serviceId, hitsCount());
                // Every collected hit is counted as a snapshot error, since none of them will be
                // processed.
                ServiceManager.getInstance().getPlutoManager().reportSnapshotError(hitsCount());
                cleanup();
                return null;
            }
        });
    }

    /**
     * Deletes each queued file with deleteQuietly, which returns false instead of throwing, and
     * logs how many succeeded; with three queued files and one failed deletion it logs 2 out of 3.
     */
    protected void cleanup() {
        if (filesToRemove.isEmpty()) {
            return;
        }

        final int totalCount = filesToRemove.size();
        logger.info("About to remove {} {} files.", totalCount, ".out");

        int succeeded = 0;
        for (final File file : filesToRemove) {
            if (FileUtils.deleteQuietly(file)) {
                succeeded++;
            }
        }

        logger.info("Successfully removed {} out of {} {} files.", succeeded, totalCount, ".out");
    }

    public static HitsDataCollector create(final String serviceId) {
        return new HitsDataCollector(serviceId);
    }
}
