/*
 * Gathers agent-reported hits, which are snapshot records that come either from .ahd files in the
 * work folder or from in-memory calls to addHit. It batches them on a background loop, throttles
 * and preprocesses each one through the ServiceFace of its service, and hands the results to
 * per-service HitsDataCollectors. Each doRun iteration sleeps, then reads and registers .ahd files
 * into the shared hits table, collects and purges that table, applies queued snapshot-reset
 * requests, processes the batch and deletes the handled .ahd files. Flash-hit and tiny-key
 * requests are built separately and sent straight to BackendInterface. The shared tables are
 * guarded by the monitor of the hits map.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.ProcessIdentificationManager;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.SettingsManager;
import com.welbezo.bugtale.service.manager.VersionManager;
import com.welbezo.bugtale.service.manager.hits.helper.HitsDataCollector;
import com.welbezo.bugtale.service.manager.hits.helper.HitsDataCollectors;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.storage.data.HitStorageData;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.bugtale.service.util.UnobfuscateProtoUtil;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.util.RequestKeyUtil;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.messages.CryptoProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.RecordingEventProto;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.UnobfuscableProto;
import com.welbezo.common.messages.UtilProto;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.collections.TroveUtil;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.protobuf.JsonFormat;
import com.welbezo.common.util.timing.TimingUtil;

import gnu.trove.TCollections;
import gnu.trove.map.TLongLongMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitManager extends CancelableTask {
    /**
     * Used as the starting value of both per-agent hit-count maps; addHit treats a read of 0 as
     * "no pending count yet".
     */
    private static final int INITIAL_AGENT_HITS_VALUE = 0;

    /**
     * 2.5 seconds between doRun iterations until updateSettings supplies a positive value.
     */
    private static final int DEFAULT_HIT_BATCH_FREQUENCY_MILLIS = (int) (2.5 * 1000);
    private static final int DEFAULT_HIT_BATCH_MAX_SIZE = 100;

    /**
     * Per flash-hit key cap on how many flash hits createAddFlashHitRequest will build; the
     * counter is kept in flashHitsSendCount.
     */
    private static final int MAX_FLASH_HIT_SEND_COUNT = 100;

    /**
     * Entry bound for requestKeyChecksums. With the library's default weigher each entry weighs 1,
     * so at most about 250 pairs are kept and older ones are evicted.
     */
    private static final int MAX_REQUEST_KEY_CHECKSUMS_CACHE_SIZE = 250;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile HitManager instance;

    protected final Logger logger = LoggerFactory.getLogger(HitManager.class);

    /**
     * Counts built flash hits per getFlashHitKey string. The map is synchronized because flash
     * hits can arrive from callers other than the doRun thread.
     */
    private final TObjectIntMap<String> flashHitsSendCount = TCollections.synchronizedMap(new TObjectIntHashMap<String>());
    /**
     * Maps an (agent PID, weak request-key checksum) pair to a (jar name, class name) pair.
     * createAddTinyKeyRequest reads it to fill those fields in tiny-key requests.
     */
    private final ConcurrentMap<Pair<AgentPid, String>, Pair<String, String>> requestKeyChecksums = new ConcurrentLinkedHashMap.Builder<Pair<AgentPid, String>, Pair<String, String>>()
            .maximumWeightedCapacity(MAX_REQUEST_KEY_CHECKSUMS_CACHE_SIZE)
            .build();
    private final String REQUEST_KEY_CHECKSUMS_DEPRECATED_VALUE = "DEPRECATED";
    /**
     * Marker value stored by putDeprecatedRequestKeyChecksums. createAddTinyKeyRequest compares
     * against it with equals and then leaves the jar and class names unset.
     */
    private final Pair<String, String> REQUEST_KEY_CHECKSUMS_DEPRECATED_PAIR = Pair.of(REQUEST_KEY_CHECKSUMS_DEPRECATED_VALUE,
            REQUEST_KEY_CHECKSUMS_DEPRECATED_VALUE);

    private final int MEMORY_STATS_PRINT_INTERVAL = 12; // Iterations between memory stats prints.
    private final int THROTTLER_STATS_PRINT_INTERVAL = 24; // Iterations between throttling stats prints.
    private final int VERBOSE_THROTTLER_STATS_PRINT_INTERVAL = 1_440; // Iterations between verbose throttling stats prints.

    /**
     * Hits waiting for the next collectHits, grouped by request key. This map, fullHits,
     * seenRequests and both agent count maps are only changed while holding this map's monitor.
     */
    private final Map<HitsTable.RequestKeyWrapper, List<HitsTable.MetaInternalAddHit>> hits;
    /**
     * Every request key ever registered. It is not cleared in this class, so firstSeen is set only
     * the first time a key appears during the manager's life.
     */
    private final Set<HitsTable.RequestKeyWrapper> seenRequests;
    /**
     * Full in-memory hits keyed by file path, for hits that have no .ahd file. collectHits swaps
     * in a new map rather than clearing it, so the old one can be read outside the lock.
     */
    private Map<String, AgentProto.PInternalAddHit> fullHits;

    /**
     * Running hit total per agent as of the last collection. It is passed to
     * HitsTable.createFromMap, and entries for dead agents are dropped one cycle after marking.
     */
    private final TObjectIntMap<String> agentCollectedHits;
    /**
     * Per-agent totals that include hits added since the last collection. Each count is seeded
     * from agentCollectedHits, so it is a running total and not a delta.
     */
    private final TObjectIntMap<String> agentPendingHits;
    /**
     * Agents whose counts and registrations are removed in the current collectHits call. It is
     * filled from nextDeadAgents at the end of that call.
     */
    protected final Set<String> deadAgents;
    /**
     * Agents marked dead since the last collection, guarded by its own monitor. They move into
     * deadAgents only after the current dead set is handled, so removal lags one iteration.
     */
    protected final Set<String> nextDeadAgents;

    /**
     * Reset requests from enqueueResetSnapshot, drained by flushSnapshotRequests under this list's
     * monitor.
     */
    protected final List<ServicePushProto.PResetSnapshotRequest> pendingResetSnapshotRequests;

    /**
     * Volatile so changes from updateSettings are seen by the doRun thread on its next sleep.
     */
    private volatile int hitBatchFrequencyMillis;
    /**
     * Size of the reusable batch buffer in doRun. A change here causes that buffer to be
     * reallocated on the next iteration.
     */
    private volatile int hitBatchMaxSize;

    /**
     * Incremented once per doRun iteration and used only to space out the stats logs. Only the
     * doRun thread touches it.
     */
    private int iterationCount = 0;

    /**
     * Chooses whether addFlashHitAndTinyKey sends one combined request or separate flash-hit and
     * tiny-key requests.
     */
    private boolean supportFlashHitAndTinyKey = false;

    /**
     * Lazy singleton with double-checked locking. The second null check inside the lock stops two
     * racing threads from each building an instance.
     */
    public static HitManager getInstance() {
        if (instance == null) {
            synchronized (HitManager.class) {
                if (instance == null)
                    instance = new HitManager();
            }
        }
        return instance;
    }

    /**
     * Starts with empty tables and default batch settings. Nothing runs until the task's doRun
     * loop is started.
     */
    private HitManager() {
        this.hits = Maps.newHashMap();
        this.seenRequests = Sets.newHashSet();
        this.fullHits = Maps.newHashMap();
        this.agentPendingHits = TroveUtil.createObjectIntHashMap(INITIAL_AGENT_HITS_VALUE);
        this.agentCollectedHits = TroveUtil.createObjectIntHashMap(INITIAL_AGENT_HITS_VALUE);
        this.deadAgents = Sets.newHashSet();
        this.nextDeadAgents = Sets.newHashSet();
        this.pendingResetSnapshotRequests = Lists.newArrayList();
        this.hitBatchFrequencyMillis = DEFAULT_HIT_BATCH_FREQUENCY_MILLIS;
        this.hitBatchMaxSize = DEFAULT_HIT_BATCH_MAX_SIZE;
        this.logger.info("Snapshot defaults: Evacuation frequency: {} ms; max batch size: {}.", this.hitBatchFrequencyMillis, this.hitBatchMaxSize);
    }

    public void setSupportFlashHitAndTinyKey(boolean supportFlashHitAndTinyKey) {
        this.supportFlashHitAndTinyKey = supportFlashHitAndTinyKey;

        logger.info("Combine flash-hit/tiny-key reporting: {}.", this.supportFlashHitAndTinyKey);
    }

    /**
     * Each field is applied only when present and positive, so a zero or negative frequency or
     * size keeps the previous value.
     */
    public void updateSettings(AppProto.PHitSettings hitSettings) {
        if (hitSettings.hasHitBatchFrequencyMillis()) {
            int newHitBatchFrequencyMillis = hitSettings.getHitBatchFrequencyMillis();
            if (newHitBatchFrequencyMillis > 0) {
                logger.info("Updating snapshot batch evacuation frequency: {} ms -> {} ms.", this.hitBatchFrequencyMillis, newHitBatchFrequencyMillis);
                this.hitBatchFrequencyMillis = newHitBatchFrequencyMillis;
            }
        }

        if (hitSettings.hasHitBatchMaxSize()) {
            int newHitBatchMaxSize = hitSettings.getHitBatchMaxSize();
            if (newHitBatchMaxSize > 0) {
                logger.info("Updating max snapshot batch size: {} -> {}.", this.hitBatchMaxSize, newHitBatchMaxSize);
                this.hitBatchMaxSize = newHitBatchMaxSize;
            }
        }
    }

    /**
     * Only queues the requests. They take effect in flushSnapshotRequests during the next doRun
     * iteration.
     */
    public void enqueueResetSnapshot(ServicePushProto.PResetSnapshotsRequest resetSnapshotRequest) {
        synchronized (pendingResetSnapshotRequests) {
            pendingResetSnapshotRequests.addAll(resetSnapshotRequest.getResetSnapshotRequestsList());
        }
    }

    /**
     * Trims the .ahd folder to the configured byte limit by deleting the oldest files. The
     * listener also deletes the hit data file each .ahd record points to.
     */
    private void enforceWorkDirSizeLimit() {
        // Keeps state for one file at a time. deletingFile records the companion path and
        // fileDeleted removes it, which relies on fileDeleted coming after deletingFile for the
        // same file.
        FileUtil.DeleteListener deleteListener = new FileUtil.DeleteListener() {
            private String encoderFile = null;
            private File protoFile = null;

            @Override
            public boolean deletingFile(File file) {
                // A file that cannot be parsed is deleted inside readAddHitFile and returns null,
                // so no companion path is recorded. Returning true still lets the delete go ahead.
                AgentProto.PInternalAddHit addHit = readAddHitFile(file);
                if (addHit != null) {
                    encoderFile = addHit.getFilePath();
                    protoFile = file;
                }

                return true;
            }

            @Override
            public void fileDeleted(File file) {
                // Compares by identity, so only the File object seen in deletingFile triggers the
                // companion delete. The fields are then reset for the next file.
                if (protoFile == file && encoderFile != null) {
                    FileUtils.deleteQuietly(new File(encoderFile));
                    encoderFile = null;
                    protoFile = null;
                }
            }
        };

        final long maxWorkDirSize = SettingsManager.getInstance().getSettings().getMaxHitDataWorkDirSize();
        // A result that misses the target size is only logged. Processing goes on with whatever
        // files remain.
        if (!FileUtil.deleteOldestFiles(new File(ServiceWorkFolders.AHD_FILES), ".ahd", maxWorkDirSize, deleteListener)
                .isTargetSizeAchieved()) {
            logger.warn("Error cleaning up snapshot manager work dir (enforcing size limit: {} bytes).", maxWorkDirSize);
        }
    }

    /**
     * Returns null for any read or parse failure and deletes the bad file, so callers skip it and
     * it is not read again.
     */
    protected AgentProto.PInternalAddHit readAddHitFile(File addHitFile) {
        try {
            byte[] addHitData = FileUtils.readFileToByteArray(addHitFile);
            AgentProto.PInternalAddHit internalAddHitData = AgentProto.PInternalAddHit.parseFrom(addHitData);
            return internalAddHitData;
        } catch (Exception e) {
            logger.error("Error reading snapshot data from disk (AHD): {}; deleting.", addHitFile.getName(), e);
            FileUtils.deleteQuietly(addHitFile);
            return null;
        }
    }

    /**
     * Reads .ahd files into the shared hits table and returns the ones registered. doRun deletes
     * exactly that list only after the batch has been processed.
     */
    private List<File> processAddHitFiles() {
        // Runs before listing, so files removed for the size limit are not picked up in this
        // iteration.
        enforceWorkDirSizeLimit();

        List<File> addHitFiles = FileUtil.listFilesWithSuffix(new File(ServiceWorkFolders.AHD_FILES), ".ahd");

        List<File> handledAddHitFiles = new ArrayList<>(addHitFiles.size());

        try {
            // Bracketed by pop in finally so the throttling stack stays balanced even if reading a
            // file throws.
            ThrottlingManager.getInstance().push("HitManager.processAddHitFiles");

            long addHitFilesTotalSizeBytes = 0;
            int numFilesInBatch = 0;

            for (File addHitFile : addHitFiles) {
                ThrottlingManager.getInstance().throttle();

                // The size and count are added before any skip check, so files later skipped for
                // bad data still use up the batch budget.
                addHitFilesTotalSizeBytes += addHitFile.length();
                numFilesInBatch++;

                // The byte budget is a quarter of the configured max hit data file size. For
                // example, with 40 MB the budget is 10 MB: files of 4, 4 and 4 MB stop the loop at
                // the third, because 12 MB is over 10 MB, and only two are taken.
                long actualMaxHitDataFileSize = SettingsManager.getInstance().getSettings().getMaxHitDataFileSize() / 4;
                // The numFilesInBatch > 1 check means the first file is always taken, even if it
                // alone is over budget, so one large file cannot stall the queue.
                if (numFilesInBatch > 1 && addHitFilesTotalSizeBytes > actualMaxHitDataFileSize) {
                    break;
                }

                HitsTable.MetaInternalAddHit metaInternalAddHit = getMetaHitData(addHitFile);
                String fileName = addHitFile.getName();
                if (metaInternalAddHit == null) {
                    logger.error("Error reading snapshot data from disk: {}.", fileName);
                    continue;
                }

                // Hits with an empty service id, or with a service that has no face in
                // ServiceManager, are not added to the table and are not returned for deletion.
                String hitServiceId = metaInternalAddHit.getApplicationKey().getServiceId();
                if (hitServiceId.isEmpty()) {
                    logger.warn("Dropping snapshot from {} with empty service id ({}).", metaInternalAddHit.getAgent(), fileName);
                    continue;
                }

                if (!ServiceManager.getInstance().hasFace(hitServiceId)) {
                    logger.warn("Dropping snapshot from {} with unsupported service id {} ({}).", metaInternalAddHit.getAgent(), hitServiceId, fileName);
                    continue;
                }

                // Takes the same lock that collectHits uses to snapshot and clear the table,
                // because public addHit can run on other threads.
                synchronized (hits) {
                    addHit(metaInternalAddHit);
                }

                // Only registered files are returned, so doRun deletes only these.
                handledAddHitFiles.add(addHitFile);
            }

            return handledAddHitFiles;
        } finally {
            ThrottlingManager.getInstance().pop();
        }
    }

    /**
     * Failures are counted but not retried. The one log line at the end gives the success ratio.
     */
    private void deleteFiles(List<File> files, String fileExtension) {
        if (files.isEmpty()) {
            return;
        }

        int totalCount = files.size();
        logger.info("About to remove {} {} files.", totalCount, fileExtension);

        int succeeded = 0;

        for (File file : files) {
            if (FileUtils.deleteQuietly(file)) {
                succeeded++;
            }
        }

        logger.info("Successfully removed {} out of {} {} files.", succeeded, totalCount, fileExtension);
    }

    /**
     * Loop body: sleep, periodic logs, poller check, buffer resize, then file intake, collection,
     * reset flush, batch processing and .ahd deletion. The steps run in that order.
     */
    public void doRun() {
        // Reused across iterations so a new array is not made every cycle. collectHits may use a
        // larger temporary one when there are more new requests than slots.
        HitsTable.MetaInternalAddHit[] hitsToUpload = new HitsTable.MetaInternalAddHit[hitBatchMaxSize];
        while (!isCancelled()) {
            try {
                // An interrupted sleep cancels the task and leaves the loop instead of spinning.
                if (!TimingUtil.safeSleep(hitBatchFrequencyMillis)) {
                    logger.warn("Snapshot manager sleep interrupted.");
                    cancel();
                    break;
                }
                // Counted before the stats checks, so the first memory log comes on iteration 12,
                // not 0.
                incIterationCount();
                printMemoryStats();
                printThrottlerStats();
                HitsDataPollerTask.getInstance().validateThreadRunning();

                // Picks up a hitBatchMaxSize changed by updateSettings. Old buffer contents do not
                // matter because collectHits refills it.
                if (hitsToUpload.length != hitBatchMaxSize) {
                    logger.info("Resizing snapshot processing buffer: {} -> {}.", hitsToUpload.length, hitBatchMaxSize);
                    hitsToUpload = new HitsTable.MetaInternalAddHit[hitBatchMaxSize];
                }

                ThrottlingManager.getInstance().push("HitManager.doRun");
                try {
                    // Files are registered before collection so their hits are part of this
                    // iteration's table.
                    List<File> addHitFiles = processAddHitFiles();

                    HitsDataCollectors dataCollectors = HitsDataCollectors.create();

                    CollectHitsResult collectionResult = collectHits(dataCollectors, hitsToUpload);
                    // Resets are applied after collection and before throttled processing, so they
                    // affect the hits of this batch.
                    flushSnapshotRequests();

                    AgentProto.PInternalAddHit[] actualHitsToUpload = collectionResult.hits;
                    int hitsToUploadCount = collectionResult.numHits;
                    int purgedCount = collectionResult.numPurged;

                    addBatchOfHits(dataCollectors, actualHitsToUpload, hitsToUploadCount, purgedCount);
                    // Runs only when batch processing returned normally. If it throws, the .ahd
                    // files stay in the work folder.
                    deleteFiles(addHitFiles, ".ahd");
                } finally {
                    ThrottlingManager.getInstance().pop();
                }
            } catch (Throwable e) {
                try {
                    logger.error("Problem handling snapshots.", e);
                } catch (Throwable e1) {
                    // no op
                }
            }
        }
    }

    /**
     * Copies and clears the queue under its lock, then calls the faces outside it, so
     * enqueueResetSnapshot is never blocked while throttlers work.
     */
    private void flushSnapshotRequests() {
        List<ServicePushProto.PResetSnapshotRequest> resetSnapshotRequests;
        synchronized (pendingResetSnapshotRequests) {
            resetSnapshotRequests = Lists.newArrayList(pendingResetSnapshotRequests);
            pendingResetSnapshotRequests.clear();
        }

        for (final ServicePushProto.PResetSnapshotRequest resetSnapshotRequest : resetSnapshotRequests) {
            if (!resetSnapshotRequest.hasServiceId()) {
                logger.warn("Dropping reset snapshot request without service id, probably remnant from old collector.");
                continue;
            }

            final String serviceId = resetSnapshotRequest.getServiceId();
            // Each valid request goes to its own service's hit throttler. A missing face only logs
            // and drops that request.
            ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                @Override
                public Object invoke(ServiceFace serviceFace) {
                    serviceFace.getHitThrottler().resetSnapshot(resetSnapshotRequest);
                    return null;
                }

                @Override
                public Object faceNotFound() {
                    logger.error("HitManager: Failed getting face for {}, dropping hit throttling request.", serviceId);
                    return null;
                }
            });
        }
    }

    /**
     * Entry point for hits held in memory. The meta record has no .ahd path, so collectHits later
     * resolves the full hit from fullHits by its file path.
     */
    public void addHit(AgentProto.PInternalAddHit addHit) {
        // Keep the full hit in memory, keyed by its file path, alongside its meta data.
        synchronized (this.hits) {
            this.fullHits.put(addHit.getFilePath(), addHit);
            addHit(HitsTable.MetaInternalAddHit.from(addHit, null));
        }
    }

    /**
     * Caller must hold the hits monitor. It marks first sightings, groups the hit under its
     * request key and raises the agent's pending count.
     */
    private void addHit(HitsTable.MetaInternalAddHit addHit) {
        HitsTable.RequestKeyWrapper reqKey = new HitsTable.RequestKeyWrapper(addHit.getRequestKey());
        // Set.add returns true only for a key not seen before, so the wrapper stored in the table
        // carries firstSeen for a key's first batch.
        if (this.seenRequests.add(reqKey))
            reqKey.setFirstSeen(true);

        // When the key is already present in this batch, the list stored under the existing key is
        // extended and the new wrapper is dropped.
        List<HitsTable.MetaInternalAddHit> requestHits = this.hits.get(reqKey);
        if (requestHits == null) {
            requestHits = Lists.newArrayList();
            this.hits.put(reqKey, requestHits);
        }
        requestHits.add(addHit);

        String agentKey = addHit.getAgent();
        // A pending count of 0 means no hit from this agent since the last collection, so counting
        // resumes from its collected total. Example: collected 5 and two new hits give pending 6,
        // then 7.
        int agentHits = agentPendingHits.get(agentKey);
        if (agentHits == 0)
            agentHits = agentCollectedHits.get(agentKey);

        agentPendingHits.put(agentKey, agentHits + 1);
    }

    /**
     * Marking is delayed: the agent is only moved into deadAgents at the end of the next
     * collectHits, and cleaned up in the call after that.
     */
    public void markDeadAgent(String agentKey) {
        synchronized (nextDeadAgents) {
            nextDeadAgents.add(agentKey);
        }
    }

    /**
     * Returns the existing value when the key is already mapped, or null when this value was
     * stored. Unlike the deprecated setter, it does not overwrite.
     */
    public Pair<String, String> putRequestKeyChecksumsIfAbsent(Pair<AgentPid, String> key, Pair<String, String> value) {
        return requestKeyChecksums.putIfAbsent(key, value);
    }

    /**
     * Always overwrites, so a key once marked deprecated stays so until the entry is evicted.
     */
    public void putDeprecatedRequestKeyChecksums(Pair<AgentPid, String> key) {
        requestKeyChecksums.put(key, REQUEST_KEY_CHECKSUMS_DEPRECATED_PAIR);
    }

    /**
     * Takes and clears the pending table under lock, updates agent counts, handles dead agents,
     * fills the batch from the table and purges leftovers. It returns full hits ready for
     * addBatchOfHits.
     */
    private CollectHitsResult collectHits(final HitsDataCollectors dataCollectors, HitsTable.MetaInternalAddHit[] hitsToUpload) {
        HitsTable hitsTable;
        Map<String, AgentProto.PInternalAddHit> currentFullHits;
        synchronized (this.hits) {
            // The table is built with the collected totals as they were before this batch's
            // pending counts are merged in.
            hitsTable = HitsTable.createFromMap(this.hits, agentCollectedHits);
            this.hits.clear();
            // Pending counts are running totals, so putAll replaces each agent's collected total
            // with the newer value.
            this.agentCollectedHits.putAll(this.agentPendingHits);
            this.agentPendingHits.clear();
            // The current map is kept and a new one swapped in, so hits added after this point go
            // to the next batch.
            currentFullHits = this.fullHits;
            this.fullHits = Maps.newHashMap();
        }

        synchronized (this.hits) {
            // Drops dead agents' counts, so a later hit from the same key starts again from 0.
            agentCollectedHits.retainEntries(new TObjectIntProcedure<String>() {
                @Override
                public boolean execute(String agentKey, int numAgentHits) {
                    return !deadAgents.contains(agentKey);
                }
            });
        }

        // Each dead agent key is parsed back into an AgentPid. Keys that fail to parse are logged
        // and skipped, but are still cleared below.
        for (String agentPidString : deadAgents) {
            AgentPid pid;
            try {
                pid = new AgentPid(agentPidString);
            } catch (NumberFormatException e) {
                this.logger.error("Failed converting the string \"{}\" into an agent PID entity.", agentPidString, e);
                continue;
            }

            // Remove the dead agent from Zeus
            ZeusManager.getInstance().removeAgent(pid);

            // Remove the PID from the process identification manager
            ProcessIdentificationManager.getInstance().removeByPid(pid);
        }

        // Replaces the dead set with the agents marked since the last call. They are handled by
        // the next collectHits.
        this.deadAgents.clear();
        synchronized (this.nextDeadAgents) {
            this.deadAgents.addAll(this.nextDeadAgents);
            this.nextDeadAgents.clear();
        }

        HitsTable.MetaInternalAddHit[] actualHitsToUploadArray;
        // Grows capacity only for this call: new requests plus 10% of the current buffer. For
        // example, 130 new requests with a 100-slot buffer gives 130 + 10 = 140 slots. The doRun
        // buffer keeps its size.
        if (hitsToUpload.length < hitsTable.getNumNewRequests()) {
            int newRequestCount = hitsTable.getNumNewRequests();
            int extraHitCount = (int) (0.1 * hitsToUpload.length);
            int newCapacity = newRequestCount + extraHitCount;
            actualHitsToUploadArray = new HitsTable.MetaInternalAddHit[newCapacity];
        } else {
            actualHitsToUploadArray = hitsToUpload;
        }

        // Returns how many leading slots of the array were filled.
        int numHits = hitsTable.collectHits(actualHitsToUploadArray);
        Multimap<String, HitsTable.DroppedTinyKey> droppedTinyKeysMap = HashMultimap.create();
        // Hits left out of this batch are purged and counted. Their tiny keys are gathered per
        // service id for fallback mapping.
        int numPurged = hitsTable.purgeUncollectedHits(droppedTinyKeysMap, logger);

        for (Map.Entry<String, Collection<HitsTable.DroppedTinyKey>> entry : droppedTinyKeysMap.asMap().entrySet()) {
            final String serviceId = entry.getKey();
            final Collection<HitsTable.DroppedTinyKey> droppedTinyKeys = entry.getValue();

            ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                @Override
                public Object invoke(ServiceFace serviceFace) {
                    HitsDataCollector dataCollector = dataCollectors.dataCollector(serviceId);

                    for (HitsTable.DroppedTinyKey droppedTinyKey : droppedTinyKeys) {
                        // Maps each dropped tiny key to the last valid tiny key seen for the same
                        // request identifier, when one exists.
                        addFallbackTinyKey(serviceFace, droppedTinyKey.uniqueIdentifier, droppedTinyKey.tinyKey, dataCollector.tinyKeysMap());
                    }

                    return null;
                }

                @Override
                public Object faceNotFound() {
                    logger.error("HitManager: Failed getting face for {}, not mapping fallback tiny keys.", serviceId);
                    return null;
                }
            });
        }

        List<AgentProto.PInternalAddHit> hitsList = Lists.newArrayList();
        for (int i = 0; i < numHits; i++) {
            // Hits from files are read again in full from their .ahd path. Hits from memory have
            // no such path and are looked up in the swapped-out fullHits map.
            String addHitFilePath = actualHitsToUploadArray[i].getAddHitFilePath();
            if (addHitFilePath != null) {
                File addHitFile = new File(addHitFilePath);
                final AgentProto.PInternalAddHit internalAddHit = readAddHitFile(addHitFile);
                // An .ahd file that can no longer be read is left out, so the returned count can
                // be smaller than numHits.
                if (internalAddHit != null) {
                    hitsList.add(internalAddHit);
                }
            } else {
                hitsList.add(currentFullHits.get(actualHitsToUploadArray[i].getFilePath()));
            }
        }
        final AgentProto.PInternalAddHit hits[] = new AgentProto.PInternalAddHit[hitsList.size()];
        hitsList.toArray(hits);

        return new CollectHitsResult(hits, hitsList.size(), numPurged);
    }

    /**
     * Runs each hit through its service's face. A hit may be throttled, preprocessed and stored,
     * or dropped on error, and then each collector finishes its batch. Hits are compacted in place
     * as they are dropped.
     */
    private void addBatchOfHits(final HitsDataCollectors dataCollectors, AgentProto.PInternalAddHit[] hitsToUpload, int hitCount, int purgedCount) {
        // An empty batch returns before any collector is created or called, so processHits does
        // not run for purges alone.
        if (hitCount == 0)
            return;

        logger.info("Snapshot manager processing started: {} snapshot(s) ({} purged).", hitCount, purgedCount);

        // Process each hit through the face of its own service.
        AddHitsIterationState state = AddHitsIterationState.create(hitsToUpload, hitCount);
        while (state.hasHits()) {
            ThrottlingManager.getInstance().throttle();

            final AgentProto.PInternalAddHit addHit = state.currentHit();
            String serviceId = addHit.getApplicationKey().getServiceId();
            HitsDataCollector dataCollector = dataCollectors.dataCollector(serviceId);
            final File hitFile = new File(addHit.getFilePath());
            // Queued for removal before the outcome is known, so the hit file is cleaned up
            // whether the hit is throttled, fails or succeeds.
            dataCollector.addFileToRemove(hitFile);

            ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                @Override
                public Object invoke(ServiceFace serviceFace) {
                    String uniqueIdentifier = HitIdentifiers.getRequestUniqueIdentifier(addHit);

                    // 0 stands for "no identifier" in the tiny-key paths, which addFallbackTinyKey
                    // and the last-valid map update both check for.
                    long uniqueIdentifierHash = uniqueIdentifier != null ? UniversalHasher.hash(uniqueIdentifier) : 0;

                    // Throttling is only checked for hits with an identifier. A throttled hit gets
                    // a fallback tiny key mapping and is removed from the batch.
                    if (uniqueIdentifier != null && serviceFace.getHitThrottler().throttle(addHit, uniqueIdentifier)) {
                        addFallbackTinyKey(serviceFace, uniqueIdentifierHash, addHit.getTinyKey(), dataCollector.tinyKeysMap());
                        state.dontUploadHit();
                        dataCollector.incThrottledCount();
                        return null;
                    }

                    Map<String,TLongSet> participatingClasses = Maps.newHashMap();
                    // Registered before preprocessing so the collector can fill
                    // participatingClasses. The catch block reverses this with removeLastHit.
                    dataCollector.addHit(addHit,participatingClasses);
                    try {
                        logger.info("Processing snapshot ({}/{}, agent PID: {}): timestamp: {}; file: {}; log view entries: {}; has VM view: {}.",
                                state.currentHitIndex() + 1,
                                state.currentHitCount(),
                                addHit.getAgent(),
                                addHit.getHitTimestamp(),
                                hitFile.getName(),
                                addHit.hasCerebroData() ? addHit.getCerebroData().getEntriesCount() : "N/A",
                                addHit.hasOvermindData());

                        byte[] hitFileData = FileUtils.readFileToByteArray(hitFile);
                        // A null result is turned into an exception so the error path below
                        // handles it the same way as a read failure.
                        HitStorageData hitStorageData = ServiceHitPreprocessor.preprocess(serviceFace, addHit, hitFileData,participatingClasses);
                        if (hitStorageData == null)
                            throw new IllegalStateException("Unable to process snapshot data.");

                        dataCollector.addStorageData(hitStorageData);

                        // Only a hit that processed without error records its tiny key as the last
                        // valid one. Later dropped hits for the same identifier can then fall back
                        // to it.
                        if (uniqueIdentifierHash != 0 && isValidTinyKey(addHit.getTinyKey()))
                            serviceFace.getLastValidTinyKeys().put(uniqueIdentifierHash, addHit.getTinyKey());
                    } catch (Exception e) {
                        // On failure the hit is given a fallback tiny key, dropped from the batch,
                        // counted as an error and taken back out of the collector.
                        logger.error("Snapshot processing error.", e);

                        addFallbackTinyKey(serviceFace, uniqueIdentifierHash, addHit.getTinyKey(), dataCollector.tinyKeysMap());
                        state.dontUploadHit();
                        dataCollector.incErrorCount();
                        dataCollector.removeLastHit();
                    }
                    return null;
                }

                // No face means no throttle or storage. The hit is dropped and counted as an
                // error, though its file was already queued for removal.
                @Override
                public Object faceNotFound() {
                    logger.error("HitManager: Failed getting face for {}, dropping hit.", serviceId);
                    state.dontUploadHit();
                    dataCollector.incErrorCount();
                    return null;
                }
            });

            // After dontUploadHit lowers the index, this step brings it back to the same slot,
            // which now holds the hit moved from the end.
            state.incHitIndex();
        }

        // Each collector that was created reports stats and then processes its hits, with the
        // batch-wide purged count passed to each one.
        for (HitsDataCollector dataCollector : dataCollectors) {
            dataCollector.reportSnapshotStatistics();
            dataCollector.processHits(purgedCount);
        }
    }

    /**
     * Adds droppedTinyKey -> fallback only when the identifier hash is nonzero, the dropped key is
     * positive and a positive last valid key exists for that hash. Otherwise nothing is added.
     */
    protected void addFallbackTinyKey(ServiceFace serviceFace, long uniqueIdentifierHash, long droppedTinyKey, TLongLongMap tinyKeysFallbackMap) {
        if (uniqueIdentifierHash == 0 || !isValidTinyKey(droppedTinyKey)) {
            return;
        }

        long fallbackTinyKey = serviceFace.getLastValidTinyKeys().get(uniqueIdentifierHash);
        if (!isValidTinyKey(fallbackTinyKey)) {
            return;
        }

        tinyKeysFallbackMap.put(droppedTinyKey, fallbackTinyKey);
    }

    /**
     * Starts from the versions carried by the flash hit when present, or from an empty builder,
     * and lets VersionManager fill the rest.
     */
    private UtilProto.PTakipiVersions buildTakipiVersions(AgentProto.PInternalAddFlashHit internalAddFlashHit) {
        if (internalAddFlashHit.hasTakipiVersions())
            return VersionManager.getInstance().getPTakipiVersions(internalAddFlashHit.getTakipiVersions().toBuilder());
        else
            return VersionManager.getInstance().getPTakipiVersions(UtilProto.PTakipiVersions.newBuilder());
    }

    /**
     * Joins service id, jar, class, method, descriptor and instruction index with '#'. For example
     * "svc#a.jar#Foo#bar#()V#12" identifies one throw location per service.
     */
    private String getFlashHitKey(String serviceId, KeyProto.PRequestLocation requestLocation) {
        StringBuilder builder = new StringBuilder();

        builder.append(serviceId);
        builder.append("#");
        builder.append(requestLocation.getJarName());
        builder.append("#");
        builder.append(requestLocation.getClassName());
        builder.append("#");
        builder.append(requestLocation.getMethodName());
        builder.append("#");
        builder.append(requestLocation.getMethodDesc());
        builder.append("#");
        builder.append(requestLocation.getInstructionIndex());

        return builder.toString();
    }

    /**
     * Resolves the face for the hit's service id. It returns null when the service is unknown or
     * the build fails.
     */
    private ServiceServletProto.PAddFlashHitRequestBatch createAddFlashHitRequest(final AgentProto.PInternalAddFlashHit internalFlashHit) {
        final String serviceId = internalFlashHit.getServiceId();

        return ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<ServiceServletProto.PAddFlashHitRequestBatch>() {
            @Override
            public ServiceServletProto.PAddFlashHitRequestBatch invoke(ServiceFace serviceFace) {
                return createAddFlashHitRequest(internalFlashHit, serviceFace, serviceId);
            }

            @Override
            public ServiceServletProto.PAddFlashHitRequestBatch faceNotFound() {
                logger.warn("Not releasing flash hit, unsupported service id {}.", serviceId);
                return null;
            }
        });
    }

    /**
     * Builds a one-entry batch for a flash hit. It returns null when the per-key cap is exceeded
     * or on any exception, and the caller then sends no flash hit.
     */
    protected ServiceServletProto.PAddFlashHitRequestBatch createAddFlashHitRequest(AgentProto.PInternalAddFlashHit internalFlashHit,
                                                                                    ServiceFace serviceFace,
                                                                                    String serviceId) {
        try {
            ServiceServletProto.PAddFlashHitRequest.Builder flashHitRequest = ServiceServletProto.PAddFlashHitRequest.newBuilder();

            KeyProto.PRawRequestKey rawRequestKey = internalFlashHit.getRequestKey();
            KeyProto.PRequestKey requestKey = KeyUtil.createNoJarRequestKey(rawRequestKey);
            flashHitRequest.setRequestKey(requestKey);

            KeyProto.PRequestLocation requestLocation = requestKey.getOrigLocation();
            String flashHitKey = getFlashHitKey(serviceId, requestLocation);
            // Puts 1 for a new key or adds 1 to an existing one. The count rises before the
            // request is built, so failed builds still use up the cap.
            int count = flashHitsSendCount.adjustOrPutValue(flashHitKey, 1, 1);

            // With a cap of 100, the 101st and later flash hits for the same key return null.
            if (count > MAX_FLASH_HIT_SEND_COUNT) {
                // Too many flash hits with this key were already sent during this run; skip this one.
                return null;
            }

            // Send the original request location as encrypted, unobfuscated data.
            KeyProto.PSlimRequestLocation slimRequestLocationO = internalFlashHit.getRequestLocationO();
            // The location is copied with its class, method and descriptor replaced from the slim
            // location. It is then converted, printed as JSON and encrypted with the face's
            // encryptor into a JSON string.
            KeyProto.PRequestLocation.Builder requestLocationO = requestLocation.toBuilder();
            requestLocationO.setClassName(slimRequestLocationO.getClassName());
            requestLocationO.setMethodName(slimRequestLocationO.getMethodName());
            requestLocationO.setMethodDesc(slimRequestLocationO.getMethodDesc());
            UnobfuscableProto.PRequestLocationUnobfuscated requestLocationUnobfuscated = UnobfuscateProtoUtil.unobfuscate(requestLocationO.build());
            CryptoProto.PEncryptedData encryptedData = serviceFace.getCryptonite().encryptString(JsonFormat.printToString(requestLocationUnobfuscated));
            UnobfuscableProto.PEncryptedDataUnobfuscated encryptedDataUnobfuscated = UnobfuscateProtoUtil.unobfuscate(encryptedData);
            String encryptedStr = JsonFormat.printToString(encryptedDataUnobfuscated);
            flashHitRequest.setEncryptedORequestLocation(encryptedStr);

            if (internalFlashHit.hasHitTimestamp())
                flashHitRequest.setHitTimestamp(internalFlashHit.getHitTimestamp());

            // Set the machine client name
            String machineName;
            // Falls back to the service's own name when the hit has no machine name.
            if (internalFlashHit.hasMachineName())
                machineName = internalFlashHit.getMachineName();
            else
                machineName = ServiceManager.getInstance().getServiceNameSafely();

            KeyProto.PLClientName machineClientName = ClientNameUtil.buildLClientName(machineName);

            // A null client name from ClientNameUtil means the machine, and so the agent, client
            // name is left unset.
            if (machineClientName != null) {
                flashHitRequest.setMachineClientName(machineClientName);

                // Set the agent client name (only if the machine client name was also set correctly)
                if (internalFlashHit.hasAgentName()) {
                    String agentName = internalFlashHit.getAgentName();
                    KeyProto.PLClientName agentClientName = ClientNameUtil.buildLClientName(agentName);

                    if (agentClientName != null)
                        flashHitRequest.setAgentClientName(agentClientName);
                }
            }

            // The agent PID string is parsed through AgentPid, so a malformed value throws and the
            // outer catch returns null.
            if (internalFlashHit.hasAgentPid()) {
                AgentPid agentPid = new AgentPid(internalFlashHit.getAgentPid());
                flashHitRequest.setAgentPid(agentPid.getPid());
            }

            if (internalFlashHit.hasServicePid())
                flashHitRequest.setServicePid(internalFlashHit.getServicePid());

            // Set the deployment name and client name
            if (internalFlashHit.hasDeploymentName()) {
                String deploymentName = internalFlashHit.getDeploymentName();
                flashHitRequest.setDeploymentName(deploymentName);

                KeyProto.PLClientName deploymentClientName = ClientNameUtil.buildLClientName(deploymentName);
                if (deploymentClientName != null)
                    flashHitRequest.setDeploymentClientName(deploymentClientName);
            }

            // Set the Takipi versions
            flashHitRequest.setTakipiVersions(buildTakipiVersions(internalFlashHit));

            if (internalFlashHit.hasHitHeader()) {
                // A header failure is logged and the request is still sent without the encrypted
                // header.
                try {
                    addEncryptedFlashHitHeader(serviceFace, flashHitRequest, internalFlashHit.getHitHeader());
                } catch (Exception e) {
                    logger.error("Error processing encrypted flash-hit header.", e);
                }
            }

            ServiceServletProto.PAddFlashHitRequestBatch.Builder batchBuilder = ServiceServletProto.PAddFlashHitRequestBatch.newBuilder();
            batchBuilder.setServiceId(internalFlashHit.getServiceId());
            batchBuilder.addAddFlashHitRequest(flashHitRequest);

            return batchBuilder.build();
        } catch (Exception e) {
            logger.error("Error creating flash-hit request.", e);
            return null;
        }
    }

    /**
     * Copies the header and replaces source file names with their extensions. It cleans every
     * frame, then encrypts the JSON form and stores it on the request.
     */
    private void addEncryptedFlashHitHeader(ServiceFace serviceFace,
                                            ServiceServletProto.PAddFlashHitRequest.Builder flashHitRequest,
                                            AgentProto.PInternalHitHeader flashHitHeader) throws IOException {
        // A builder is used so the caller's header message is left as it was.
        AgentProto.PInternalHitHeader.Builder newHitHeaderBuilder = flashHitHeader.toBuilder();

        // Extract source file extension.
        if (flashHitHeader.hasSourceFileName()) {
            String sourceFileName = flashHitHeader.getSourceFileName();
            String sourceExt = OSUtil.extractFileExtension(sourceFileName);
            newHitHeaderBuilder.clearSourceFileName();
            newHitHeaderBuilder.setSourceExt(sourceExt);
        } else
            newHitHeaderBuilder.setSourceExt(".java"); // Assume Java source code.

        // Anonymize stack frames.
        if (flashHitHeader.hasStackFrames()) {
            // Each frame is replaced in place by its cleaned copy, so the frame count and order
            // are kept.
            RecordingEventProto.PRecordedFrameLiteStack.Builder stackFramesBuilder = flashHitHeader.getStackFrames().toBuilder();
            for (int i = 0; i < stackFramesBuilder.getFramesCount(); i++) {
                RecordingEventProto.PRecordedFrameLite frame = stackFramesBuilder.getFrames(i);
                RecordingEventProto.PRecordedFrameLite newFrame = sanitizeRecorderFrameLite(frame);
                stackFramesBuilder.setFrames(i, newFrame);
            }

            newHitHeaderBuilder.setStackFrames(stackFramesBuilder);
        }

        // Anonymize context frame.
        if (flashHitHeader.hasContextFrame()) {
            RecordingEventProto.PRecordedFrameLite contextFrame = flashHitHeader.getContextFrame();
            RecordingEventProto.PRecordedFrameLite newContextFrame = sanitizeRecorderFrameLite(contextFrame);
            newHitHeaderBuilder.setContextFrame(newContextFrame);
        }

        UnobfuscableProto.PInternalHitHeaderUnobfuscated hitHeaderUnobfuscated = UnobfuscateProtoUtil.unobfuscate(newHitHeaderBuilder.build());
        CryptoProto.PEncryptedData hitHeaderEncryptedData = serviceFace.getCryptonite().encryptString(JsonFormat.printToString(hitHeaderUnobfuscated));
        UnobfuscableProto.PEncryptedDataUnobfuscated hitHeaderEncryptedDataUnobfuscated = UnobfuscateProtoUtil.unobfuscate(hitHeaderEncryptedData);
        String hitHeaderEncryptedStr = JsonFormat.printToString(hitHeaderEncryptedDataUnobfuscated);
        flashHitRequest.setEncryptedHitHeaderData(hitHeaderEncryptedStr);
    }

    /**
     * Keeps only the source file's extension, defaulting to ".java" when there is no name. It also
     * clears the loader index and class hash.
     */
    private RecordingEventProto.PRecordedFrameLite sanitizeRecorderFrameLite(RecordingEventProto.PRecordedFrameLite frame) {
        RecordingEventProto.PRecordedFrameLite.Builder frameBuilder = frame.toBuilder();

        if (frameBuilder.hasSourceFileName()) {
            String sourceFileName = frameBuilder.getSourceFileName();
            String sourceExt = OSUtil.extractFileExtension(sourceFileName);
            frameBuilder.clearSourceFileName();
            frameBuilder.setSourceExt(sourceExt);
        } else
            frameBuilder.setSourceExt(".java"); // Assume Java source code.

        frameBuilder.clearLoaderIndex().clearClassHash();
        return frameBuilder.build();
    }

    /**
     * Builds a tiny-key request and returns null on any failure. The jar and class names are added
     * only when the checksum cache holds a non-deprecated entry for this agent and request key.
     */
    private ServiceServletProto.PAddTinyKeyRequest createAddTinyKeyRequest(AgentProto.PAddTinyKey addTinyKey) {
        try {
            ServiceServletProto.PAddTinyKeyRequest.Builder tinyKeyRequest = ServiceServletProto.PAddTinyKeyRequest.newBuilder();

            tinyKeyRequest.setServiceId(addTinyKey.getServiceId());

            AgentPid agentPid = new AgentPid(addTinyKey.getAgentPid());
            long tinyKey = addTinyKey.getTinyKey();

            KeyProto.PRawRequestKey rawRequestKey = addTinyKey.getRequestKey();
            KeyProto.PRequestKey requestKey = KeyUtil.createNoJarRequestKey(rawRequestKey);

            String weakChecksum;
            try {
                // The true argument produces the weak checksum used as part of the
                // requestKeyChecksums key.
                weakChecksum = RequestKeyUtil.generateChecksum(requestKey, true);
            } catch (Exception e) {
                logger.error("Error generating weak event checksum for tiny-key processing.", e);
                return null;
            }

            tinyKeyRequest.setTinyKey(tinyKey);
            tinyKeyRequest.setRequestKey(requestKey);

            // An entry that is missing or evicted leaves the jar and class names unset. The
            // request is still built.
            Pair<String, String> jarClassNames = requestKeyChecksums.get(Pair.of(agentPid, weakChecksum));
            if (jarClassNames != null && !jarClassNames.equals(REQUEST_KEY_CHECKSUMS_DEPRECATED_PAIR)) {
                tinyKeyRequest.setJarName(jarClassNames.getFirst());
                tinyKeyRequest.setClassName(jarClassNames.getSecond());
            }

            return tinyKeyRequest.build();
        } catch (Exception e) {
            logger.error("Error creating snapshot tiny-key request.", e);
            return null;
        }
    }

    /**
     * Sends the tiny key on its own and does nothing if the request could not be built.
     */
    public void addTinyKey(AgentProto.PAddTinyKey addTinyKey) {
        ServiceServletProto.PAddTinyKeyRequest atk = createAddTinyKeyRequest(addTinyKey);
        if (atk != null)
            BackendInterface.get().addTinyKey(atk);
    }

    /**
     * Either input may be null. Each part is built on its own, so a failure in one does not stop
     * the other.
     */
    public void addFlashHitAndTinyKey(String serviceId,
                                      AgentProto.PInternalAddFlashHit internalFlashHit,
                                      AgentProto.PAddTinyKey addTinyKey) {
        ServiceServletProto.PAddFlashHitRequestBatch afh = null; // Flash-hit can be optional.
        if (internalFlashHit != null)
            afh = createAddFlashHitRequest(internalFlashHit);

        ServiceServletProto.PAddTinyKeyRequest atk = null; // Tiny-key can be optional.
        if (addTinyKey != null)
            atk = createAddTinyKeyRequest(addTinyKey);

        // In combined mode one request is always sent with whichever parts were built. Otherwise
        // each built part is sent separately, flash hit first.
        if (supportFlashHitAndTinyKey) {
            ServiceServletProto.PAddFlashHitAndTinyKeyRequest.Builder request = ServiceServletProto.PAddFlashHitAndTinyKeyRequest.newBuilder().setServiceId(serviceId);
            if (afh != null)
                request.setFlashHit(afh);
            if (atk != null)
                request.setTinyKey(atk);

            BackendInterface.get().addFlashHitAndTinyKey(request.build());
        } else {
            if (afh != null)
                BackendInterface.get().addFlashHit(afh);

            if (atk != null)
                BackendInterface.get().addTinyKey(atk);
        }
    }

    private HitsTable.MetaInternalAddHit getMetaHitData(File addHitFile) {
        AgentProto.PInternalAddHit internalAddHitData = readAddHitFile(addHitFile);
        if (internalAddHitData == null)
            return null;

        // The absolute .ahd path is what later marks this hit as file-backed in collectHits.
        return HitsTable.MetaInternalAddHit.from(internalAddHitData, addHitFile.getAbsolutePath());
    }

    /**
     * Only positive keys are valid. 0 and negative values mean "no tiny key" throughout this
     * class.
     */
    public static boolean isValidTinyKey(long key) {
        return key > 0;
    }

    private void incIterationCount() {
        this.iterationCount++;
    }

    /**
     * Runs only when verbose memory logging is on, every 12 iterations (30 seconds at the default
     * 2.5-second frequency). It logs heap and non-heap used and max bytes.
     */
    private void printMemoryStats() {
        if (!ServiceConfigHelper.isVerboseMemoryUsage())
            return;
        if (this.iterationCount % MEMORY_STATS_PRINT_INTERVAL != 0)
            return;

        try {
            MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapMemUsage = memoryMxBean.getHeapMemoryUsage();
            MemoryUsage nonHeapMemUsage = memoryMxBean.getNonHeapMemoryUsage();

            long usedHeapMemUsage = heapMemUsage.getUsed();
            long maxHeapMemUsage = heapMemUsage.getMax();
            long usedNonHeapMemUsage = nonHeapMemUsage.getUsed();
            long maxNonHeapMemUsage = nonHeapMemUsage.getMax();

            StringBuilder memoryMessage = new StringBuilder();
            memoryMessage.append("[");
            memoryMessage.append("Heap used memory: ").append(usedHeapMemUsage).append(", ");
            memoryMessage.append("Heap max memory: ").append(maxHeapMemUsage).append(", ");
            memoryMessage.append("Non Heap used memory: ").append(usedNonHeapMemUsage).append(", ");
            memoryMessage.append("Non Heap max memory: ").append(maxNonHeapMemUsage).append("]");

            logger.info(memoryMessage.toString());
        } catch (Exception e) {
            // Logging errors are swallowed so the stats call can never break doRun.
            try {
                logger.error("Error reporting collector memory usage.", e);
            } catch (Throwable e1) {
                // No-op
            }
        }
    }

    /**
     * Runs every 24 iterations, 60 seconds at the default frequency, for every face returned by
     * allFaces(true).
     */
    private void printThrottlerStats() {
        if (!ServiceConfigHelper.isThrottlerLoggingEnabled())
            return;
        if (this.iterationCount % THROTTLER_STATS_PRINT_INTERVAL != 0)
            return;

        // 1,440 is a multiple of 24, so verbose output comes on every 60th throttler print, hourly
        // at the default 2.5-second frequency.
        final boolean verboseLogging = (this.iterationCount % VERBOSE_THROTTLER_STATS_PRINT_INTERVAL == 0);

        for (ServiceFace serviceFace : ServiceManager.getInstance().allFaces(true))
            serviceFace.getHitThrottler().printStats(verboseLogging);
    }

    /**
     * numHits is always the length of hits as built in collectHits. purged counts table entries
     * dropped in the same collection.
     */
    private static class CollectHitsResult {
        protected final AgentProto.PInternalAddHit[] hits;
        protected final int numHits;
        protected final int numPurged;

        protected CollectHitsResult(AgentProto.PInternalAddHit[] hits, int numHits, int numPurged) {
            this.hits = hits;
            this.numHits = numHits;
            this.numPurged = numPurged;
        }
    }

    /**
     * Walks a batch array in place. Dropped hits are removed by moving the last live hit into
     * their slot, so the order of hits changes.
     */
    private static class AddHitsIterationState {
        private final AgentProto.PInternalAddHit[] hitsToUpload;
        private int hitCount;
        /**
         * May drop to -1 for a moment after dontUploadHit on slot 0, and incHitIndex brings it
         * back to 0.
         */
        private int iterationIndex;

        private AddHitsIterationState(AgentProto.PInternalAddHit[] hitsToUpload, int startHitCount) {
            this.hitsToUpload = hitsToUpload;
            this.hitCount = startHitCount;
            this.iterationIndex = 0;
        }

        AgentProto.PInternalAddHit currentHit() {
            return hitsToUpload[iterationIndex];
        }

        int currentHitCount() {
            return hitCount;
        }

        int currentHitIndex() {
            return iterationIndex;
        }

        boolean hasHits() {
            return iterationIndex < hitCount;
        }

        void incHitIndex() {
            iterationIndex++;
        }

        // Replaces the current hit with the last one so that it is processed next.
        void dontUploadHit() {
            // Example with 5 hits where the one at index 1 is dropped: hit 4 moves to slot 1, the
            // count becomes 4 and the index 0. incHitIndex then makes it 1, so the moved hit is
            // processed next.
            hitsToUpload[iterationIndex] = hitsToUpload[hitCount - 1];
            hitsToUpload[hitCount - 1] = null;
            hitCount--;
            iterationIndex--;
        }

        static AddHitsIterationState create(AgentProto.PInternalAddHit[] hitsToUpload, int startHitCount) {
            return new AddHitsIterationState(hitsToUpload, startHitCount);
        }
    }
}
