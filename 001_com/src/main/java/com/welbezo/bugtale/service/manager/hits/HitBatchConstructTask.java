/*
 * Builds one batch of captured hits for a service into an add-hit request batch and places it on
 * the upload queue. doRun wraps perform, which creates storage data from the collector and
 * converts each internal hit into a request carrying request keys, context and stack frames,
 * names, snapshots and versions. perform then adds throttled tiny-key fallbacks, sets the purged,
 * throttled and error counts, and queues the batch through HitsDataPollerTask. A batch with
 * neither hits nor throttled tiny keys is dropped before success is reported. Weak checksums of
 * request keys are recorded along the way in HitManager's shared maps.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.google.common.base.Strings;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.cerebro.CerebroSnapshotBundler;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.VersionManager;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.manager.hits.helper.HitsDataCollector;
import com.welbezo.bugtale.service.manager.hits.helper.HitsParticipatingClasses;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.bugtale.service.overmind.OvermindSnapshotBundler;
import com.welbezo.bugtale.service.storage.data.HitBatchStorageData;
import com.welbezo.bugtale.service.storage.handler.StorageHitHandler;
import com.welbezo.bugtale.service.tailor.namer.NamerCreatorFacade;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.bugtale.util.RequestKeyUtil;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.RecordingEventProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.UtilProto;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.concurrent.tasks.GracefulTask;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.unique.UUIDUtils;

import gnu.trove.iterator.TLongLongIterator;
import gnu.trove.map.TLongLongMap;
import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitBatchConstructTask extends GracefulTask {

    private final Logger logger = LoggerFactory.getLogger(HitBatchConstructTask.class);

    private final ServiceFace serviceFace;
    private final HitsDataCollector hitsDataCollector;
    /**
     * Number of hits purged before this batch. The caller supplies it, and it is copied unchanged
     * into the batch's purged count.
     */
    private final int purgedCount;

    public HitBatchConstructTask(ServiceFace serviceFace, HitsDataCollector hitsDataCollector, int purgedCount) {
        this.serviceFace = serviceFace;
        this.hitsDataCollector = hitsDataCollector;
        this.purgedCount = purgedCount;
    }

    @Override
    protected void doRun() {
        // In unchained mode, route logging to this service's logger while performing
        if (ServiceConfigHelper.isUnchainedMode()) {
            LogManager.setLoggerFace(this.serviceFace.getServiceId());
            // The logger face is cleared in finally, so an exception thrown by perform does not
            // leave it set.
            try {
                perform();
            } finally {
                LogManager.clearLoggerFace();
            }
        } else {
            perform();
        }
    }

    /**
     * The order of steps matters. Storage data is created first because each hit request reads its
     * entry by position. Success is reported only once a batch exists. The counts are set before
     * queuing because the builder itself is handed to the upload queue.
     */
    protected void perform() {
        // Create storage data
        HitBatchStorageData hitBatchStorageData = HitBatchStorageData.create(hitsDataCollector.storageDatas());

        // Add hit batch builder
        ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder = constructAddHitRequestBatch(
                hitsDataCollector.hits(), hitBatchStorageData);
        // A null builder means the batch has no hit requests and no throttled tiny keys, so
        // nothing is reported, counted or queued.
        if (addHitBatchBuilder == null) {
            return;
        }

        // Report batch construction status
        reportSnapshotSuccess(hitsDataCollector.hitsCount());

        // Add counts to hit batch
        addHitBatchBuilder.setPurgedCount(this.purgedCount)
                .setThrottledCount(this.hitsDataCollector.getThrottledCount())
                .setErrorCount(this.hitsDataCollector.getErrorCount());

        // Handle sending the batch to the backend
        String hitDataFileName = handleUploadHitData(
                addHitBatchBuilder, hitBatchStorageData, hitsDataCollector.hits().collect());

        // Logging
        String hitBatchSummary = getBatchSummary(addHitBatchBuilder);
        logger.info("Snapshot batch construction complete ({}): {}", hitDataFileName, hitBatchSummary);
    }

    private void reportSnapshotSuccess(int hitCount) {
        ServiceManager.getInstance().getPlutoManager().reportSnapshotSuccess(hitCount);
    }

    /**
     * Builds the log line. For example, a batch of 2 hits with 3 throttled gives "(HC: 2) (TC: 3)
     * (UUID: u) " followed by one "(WCS: checksum/instructionIndex, A: agent) " per hit. The TC
     * part appears only when the throttled count is above zero. A checksum failure prints ERROR
     * for that hit instead of stopping the summary.
     */
    private String getBatchSummary(ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder) {
        StringBuilder result = new StringBuilder();
        List<ServiceProto.PAddHitRequest> hits = addHitBatchBuilder.getAddHitRequestList();
        result.append("(HC: ").append(hits.size()).append(") ");
        if (addHitBatchBuilder.getThrottledCount() > 0) {
            result.append("(TC: ").append(addHitBatchBuilder.getThrottledCount()).append(") ");
        }
        result.append("(UUID: ").append(addHitBatchBuilder.getBatchUuid()).append(") ");
        for (ServiceProto.PAddHitRequest hit : hits) {
            KeyProto.PRequestKey requestKey = hit.getRequestKey();
            String weakChecksum;
            try {
                weakChecksum = RequestKeyUtil.generateChecksum(requestKey, true);
            } catch (Exception e) {
                logger.error("Error creating weak event checksum.", e);
                weakChecksum = "ERROR";
            }
            result.append("(WCS: ").append(weakChecksum).append("/").append(requestKey.getOrigLocation().getInstructionIndex())
                    .append(", A: ").append(hit.getAgent()).append(") ");
        }
        return result.toString();
    }

    private String handleUploadHitData(ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                                       HitBatchStorageData hitBatchStorageData,
                                       Map<String, TLongSet> participatingClasses) {
        UploadHitData uploadHitData;
        // The participating-classes map goes to the upload only when the batch has a nickel namer
        // part; otherwise the shorter constructor is used.
        if (addHitBatchBuilder.hasNickelNamerPart()) {
            uploadHitData = new UploadHitData(this.serviceFace, addHitBatchBuilder, hitBatchStorageData, participatingClasses);
        } else {
            uploadHitData = new UploadHitData(this.serviceFace, addHitBatchBuilder, hitBatchStorageData);
        }
        // The name returned by insertToQueue is the one perform logs as the hit data file name.
        return HitsDataPollerTask.getInstance().insertToQueue(uploadHitData);
    }

    /**
     * Returns null when the finished builder has no hit requests and no throttled tiny keys. Hits
     * that fail conversion are dropped inside constructAddHitBatch, so a batch whose hits all
     * failed is still returned if it has throttled tiny keys.
     */
    private ServiceProto.PAddHitRequestBatch.Builder constructAddHitRequestBatch(
            HitsParticipatingClasses participatingClassesPerHit,
            HitBatchStorageData hitBatchStorageData
    ) {
        // Create the namer for the hits
        NamerCreatorFacade namerCreatorFacade = NamerCreatorFacade.createFacade(
                this.serviceFace, participatingClassesPerHit);
        // Each hit's position in this list is passed on as the index of its storage data entry.
        List<AgentProto.PInternalAddHit> addHits = namerCreatorFacade.getHitsWithWhiteTigers();

        // Create add hit batch builder
        String serviceName = ServiceManager.getInstance().getServiceNameSafely();
        ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder = ServiceProto.PAddHitRequestBatch.newBuilder()
                .setServiceId(this.serviceFace.getServiceId())
                .setBatchUuid(UUIDUtils.generateUUID());
        if (!Strings.isNullOrEmpty(serviceName)) {
            addHitBatchBuilder.setServiceName(serviceName);
        }

        // Add hits to batch
        int hitUploadCount = participatingClassesPerHit.size();
        if (hitUploadCount > 0) {
            constructAddHitBatch(
                    addHitBatchBuilder, hitBatchStorageData, addHits.toArray(new AgentProto.PInternalAddHit[hitUploadCount]),
                    hitUploadCount, serviceName);
        }

        // Add tiny keys to hit batch
        TLongLongMap tinyKeysFallbackMap = this.hitsDataCollector.tinyKeysMap();
        // Each dropped tiny key is reported together with its fallback tiny key. These entries
        // alone are enough to keep a batch that has no hits.
        TLongLongIterator iter = tinyKeysFallbackMap.iterator();
        while (iter.hasNext()) {
            iter.advance();
            long droppedTinyKey = iter.key();
            long fallbackTinyKey = iter.value();
            addHitBatchBuilder.addThrottledTinyKey(ServiceProto.PThrottledTinyKey.newBuilder()
                    .setTinyKey(droppedTinyKey).setFallbackTinyKey(fallbackTinyKey));
        }

        // Log, return result
        logger.info("Constructing snapshot batch: {} snapshots.", addHitBatchBuilder.getAddHitRequestCount());
        boolean hasHits = addHitBatchBuilder.getAddHitRequestCount() > 0;
        boolean hasThrottledTKs = addHitBatchBuilder.getThrottledTinyKeyCount() > 0;
        if (hasHits || hasThrottledTKs) {
            return addHitBatchBuilder;
        }
        return null;
    }

    private void constructAddHitBatch(ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                                      HitBatchStorageData hitBatchStorageData,
                                      AgentProto.PInternalAddHit[] addHits,
                                      int numHitsToUpload,
                                      String machineName
    ) {

        // If converting one hit fails, the error is logged with its agent PID and that hit is left
        // out. The index still advances, so later hits keep their own storage data positions.
        for (int i = 0; i < numHitsToUpload; i++) {
            AgentProto.PInternalAddHit addHit = addHits[i];

            try {
                ServiceProto.PAddHitRequest.Builder addHitRequest = internalToAddHitRequest(addHit, hitBatchStorageData, i, machineName);
                addHitBatchBuilder.addAddHitRequest(addHitRequest);
            } catch (Exception e) {
                logger.error("Error adding snapshot to batch (agent PID: " + addHit.getAgent() + ").", e);
            }
        }
    }

    /**
     * Creates a pair of request keys: the first becomes the request key and the second becomes
     * RequestKeyO. The module group is then loaded once and shared by context-frame and
     * stack-frame processing. Most optional fields are copied only when the internal hit has them.
     */
    private ServiceProto.PAddHitRequest.Builder internalToAddHitRequest(AgentProto.PInternalAddHit internalAddHit,
                                                                        HitBatchStorageData hitBatchStorageData,
                                                                        int hitStorageDataIndex,
                                                                        String machineName) {
        // Get the required data
        KeyProto.PApplicationKey appKey = internalAddHit.getApplicationKey();
        KeyProto.PRawRequestKey rawRequestKey = internalAddHit.getRequestKey();
        AgentPid agentPid = new AgentPid(internalAddHit.getAgent());

        // Create the request key
        Pair<KeyProto.PRequestKey, KeyProto.PRequestKey> requestKeys = KeyUtil.createRequestKeys(
                agentPid, appKey, rawRequestKey, true, true);
        KeyProto.PRequestKey requestKey = requestKeys.getFirst();
        KeyProto.PRequestKey requestKeyO = requestKeys.getSecond();
        // Only the first key of the pair is registered in the checksum map.
        putRequestKeyWeakChecksum(agentPid, requestKey);

        // Create the initial builder
        String serviceId = this.serviceFace.getServiceId();
        ServiceProto.PAddHitRequest.Builder addHitRequest = ServiceProto.PAddHitRequest.newBuilder()
                .setServiceId(serviceId)
                .setApplicationKey(appKey)
                .setRequestKey(requestKey)
                .setRequestKeyO(requestKeyO)
                .setAgent(internalAddHit.getAgent());

        // Load the module group used in the next stages of building the hit
        String classpathId = appKey.getClasspathId();
        ClasspathData classpathData = ClasspathsManager.getInstance().getClasspathData(classpathId, true, true);
        // A missing module group is only logged. The hit is still built, with no context frame and
        // with its stack left as received.
        if (classpathData == null) {
            logger.error("Can't load module group {} for snapshot entry point processing.", classpathId);
        }

        // Handle context frame
        Pair<RecordingEventProto.PRecordedFrameLite, RecordingEventProto.PRecordedFrameLite> contextFrames = buildContextFrames(internalAddHit, classpathData, agentPid);
        RecordingEventProto.PRecordedFrameLite contextFrameU = contextFrames.getFirst();
        RecordingEventProto.PRecordedFrameLite contextFrameO = contextFrames.getSecond();
        if (contextFrameU != null) {
            addHitRequest.setContextFrame(contextFrameU);
        }
        if (contextFrameO != null) {
            addHitRequest.setContextFrameO(contextFrameO);
        }

        // Set the storage data
        StorageHitHandler.create(this.serviceFace).fillAddHitRequestWithStorageData(addHitRequest, hitBatchStorageData, hitStorageDataIndex);

        // Handle optional data
        if (internalAddHit.hasHitTimestamp()) {
            addHitRequest.setHitTimestamp(internalAddHit.getHitTimestamp());
        }
        if (internalAddHit.hasTrapId()) {
            addHitRequest.setTrapId(internalAddHit.getTrapId());
        }
        if (internalAddHit.hasCauseRequestKey()) {
            try {
                KeyProto.PRawRequestKey causeRawRequestKey = internalAddHit.getCauseRequestKey();
                // A cause key that fails to build is logged and left off, and the hit is still
                // sent without it.
                KeyProto.PRequestKey causeRequestKey = KeyUtil.createRequestKey(agentPid, appKey, causeRawRequestKey, true);
                putRequestKeyWeakChecksum(agentPid, causeRequestKey);
                addHitRequest.setCauseRequestKey(causeRequestKey);
            } catch (Exception e) {
                logger.error("Unable to create cause event key (agent PID: {}).", agentPid, e);
            }
        }
        // Add agent name data
        String agentName = internalAddHit.getAgentName();
        if (!Strings.isNullOrEmpty(agentName)) {
            addHitRequest.setAgentName(agentName);
        }
        // The client-name form is set whenever buildLClientName returns a value, whether or not
        // the plain name was empty; the same pattern is used for the deployment and machine names.
        KeyProto.PLClientName agentClientName = ClientNameUtil.buildLClientName(agentName);
        if (agentClientName != null) {
            addHitRequest.setAgentClientName(agentClientName);
        }
        // Add deployment name data
        String deploymentName = internalAddHit.getDeploymentName();
        if (!Strings.isNullOrEmpty(deploymentName)) {
            addHitRequest.setDeploymentName(deploymentName);
        }
        KeyProto.PLClientName deploymentClientName = ClientNameUtil.buildLClientName(deploymentName);
        if (deploymentClientName != null) {
            addHitRequest.setDeploymentClientName(deploymentClientName);
        }
        // Add machine data
        String actualMachineName;
        // The hit's own machine name takes precedence; otherwise the batch-level name passed in as
        // machineName is used.
        if (internalAddHit.hasMachineName()) {
            actualMachineName = internalAddHit.getMachineName();
        } else {
            actualMachineName = machineName;
        }
        addHitRequest.setMachineName(actualMachineName);
        KeyProto.PLClientName machineClientName = ClientNameUtil.buildLClientName(actualMachineName);
        if (machineClientName != null) {
            addHitRequest.setMachineClientName(machineClientName);
        }

        // Add relevant snapshots
        addHitRequest.setCerebroSnapshot(CerebroSnapshotBundler.from(serviceFace, internalAddHit));
        addHitRequest.setOvermindSnapshot(OvermindSnapshotBundler.from(serviceFace, internalAddHit));

        // Add necessary Takipi versions
        addHitRequest.setTakipiVersions(buildTakipiVersions(internalAddHit));

        // Add cart size factor
        if (internalAddHit.hasCartSizeFactor()) {
            addHitRequest.setCartSizeFactor(internalAddHit.getCartSizeFactor());
        }

        // Add max recursion depth
        if (internalAddHit.hasMaxRecursionDepth()) {
            addHitRequest.setMaxRecursionDepth(internalAddHit.getMaxRecursionDepth());
        }

        // Create recorded stack frames
        if (internalAddHit.hasFrameStackO()) {
            // Jar IDs are added frame by frame; processStackFrame keeps unresolved frames
            // unchanged.
            addHitRequest.setFrameStackO(processStackFrame(internalAddHit.getFrameStackO(), classpathData, agentPid));
        }

        // Add white tiger
        if (internalAddHit.hasWhiteTiger()) {
            addHitRequest.setWhiteTiger(internalAddHit.getWhiteTiger());
        }
        return addHitRequest;
    }

    /**
     * Records in HitManager the jar and class name of the key's original location, keyed by agent
     * PID and weak checksum, and keeps the first value seen. If a later key has the same PID and
     * checksum but a different jar/class pair, the key is added to the deprecated set. For
     * example, checksum c first mapped to (a.jar, X) and then seen with (b.jar, X) becomes
     * deprecated, while seeing (a.jar, X) again changes nothing. Errors are logged and do not stop
     * hit construction.
     */
    private void putRequestKeyWeakChecksum(AgentPid agentPid, KeyProto.PRequestKey requestKey) {
        try {
            String weakChecksum = RequestKeyUtil.generateChecksum(requestKey, true);
            KeyProto.PRequestLocation requestLocation = requestKey.getOrigLocation();
            Pair<AgentPid, String> key = Pair.of(agentPid, weakChecksum);
            Pair<String, String> value = Pair.of(requestLocation.getJarName(), requestLocation.getClassName());
            Pair<String, String> previousValue = HitManager.getInstance().putRequestKeyChecksumsIfAbsent(key, value);
            // A checksum already mapped to a different location is marked as deprecated
            if (previousValue != null && !previousValue.equals(value)) {
                HitManager.getInstance().putDeprecatedRequestKeyChecksums(key);
            }
        } catch (Exception e) {
            logger.error("Error creating checksum mapping for event key: {}.", requestKey, e);
        }
    }

    /**
     * VersionManager always receives a builder: one built from the hit's own versions when
     * present, otherwise an empty one.
     */
    private UtilProto.PTakipiVersions buildTakipiVersions(AgentProto.PInternalAddHit internalAddHit) {
        if (internalAddHit.hasTakipiVersions()) {
            return VersionManager.getInstance().getPTakipiVersions(internalAddHit.getTakipiVersions().toBuilder());
        } else {
            // Fall back to an empty versions builder
            return VersionManager.getInstance().getPTakipiVersions(UtilProto.PTakipiVersions.newBuilder());
        }
    }

    /**
     * Returns a pair of frames, both tagged with the jar ID resolved from the frame's loader index
     * and class hash. The first has class, method and descriptor passed through the default
     * converter; the second keeps the raw values. Any missing input gives (null, null): no context
     * frame, no module group, no loader index or class hash, or no jar ID. An exception also gives
     * (null, null), and the caller then sets neither field.
     */
    private Pair<RecordingEventProto.PRecordedFrameLite, RecordingEventProto.PRecordedFrameLite> buildContextFrames(
            AgentProto.PInternalAddHit internalAddHit, ClasspathData classpathData, AgentPid agentPid) {
        // No context frames without a context frame in the hit and a module group
        if (!internalAddHit.hasContextFrame() || (classpathData == null)) {
            return Pair.of(null, null);
        }
        RecordingEventProto.PRecordedFrameLite contextFrame = internalAddHit.getContextFrame();
        if (!contextFrame.hasLoaderIndex() || !contextFrame.hasClassHash()) {
            return Pair.of(null, null);
        }
        long loaderIndex = contextFrame.getLoaderIndex();
        long classHash = contextFrame.getClassHash();
        try {
            String jarId = classpathData.getJarId(agentPid, loaderIndex, classHash, false);
            if (Strings.isNullOrEmpty(jarId)) {
                logger.error("Can't find module ID in module group {} for snapshot entry point processing (PID: {}; LI: {}; CH: {}).",
                        classpathData.getClasspathKey(), agentPid, loaderIndex, classHash);
                return Pair.of(null, null);
            }
            SimpleStringConverter converter = ServiceManager.getInstance().getDefaultConverter();
            String sanitizedClassName = converter.convertClassName(contextFrame.getMethodOwner());
            String sanitizedMethodName = converter.convertMethodName(contextFrame.getMethodName());
            String sanitizedMethodDesc = converter.convertMethodDesc(contextFrame.getMethodDesc());
            RecordingEventProto.PRecordedFrameLite contextFrameU = RecordingEventProto.PRecordedFrameLite.newBuilder()
                    .setJarId(jarId)
                    .setMethodOwner(sanitizedClassName)
                    .setMethodName(sanitizedMethodName)
                    .setMethodDesc(sanitizedMethodDesc)
                    .build();
            RecordingEventProto.PRecordedFrameLite contextFrameO = RecordingEventProto.PRecordedFrameLite.newBuilder()
                    .setJarId(jarId)
                    .setMethodOwner(contextFrame.getMethodOwner())
                    .setMethodName(contextFrame.getMethodName())
                    .setMethodDesc(contextFrame.getMethodDesc())
                    .build();
            return Pair.of(contextFrameU, contextFrameO);
        } catch (Exception e) {
            logger.error("Error processing snapshot entry point frame (module group: {}; PID: {}; LI: {}; CH: {}).",
                    classpathData.getClasspathKey(), agentPid, loaderIndex, classHash);
            return Pair.of(null, null);
        }
    }

    /**
     * Resolves each frame's jar ID from its loader index and class hash and copies the frame with
     * that ID set. A frame is kept unchanged if it lacks either value, if no jar ID is found, or
     * if the lookup throws. The output therefore has the same frames in the same order as the
     * input. Without a module group, the input stack is returned as it is.
     */
    private RecordingEventProto.PRecordedFrameLiteStack processStackFrame(RecordingEventProto.PRecordedFrameLiteStack frameStackO,
                                                                          ClasspathData classpathData,
                                                                          AgentPid agentPid) {
        if (classpathData == null) {
            logger.warn("Can't process stack frame without module group for {}.", agentPid);
            return frameStackO;
        }
        RecordingEventProto.PRecordedFrameLiteStack.Builder processedStack = RecordingEventProto.PRecordedFrameLiteStack.newBuilder();
        for (RecordingEventProto.PRecordedFrameLite frame : frameStackO.getFramesList()) {
            // Process the frame and put it in the hit
            if (!frame.hasLoaderIndex() || !frame.hasClassHash()) {
                processedStack.addFrames(frame);
                continue;
            }
            long loaderIndex = frame.getLoaderIndex();
            long classHash = frame.getClassHash();
            try {
                String jarId = classpathData.getJarId(agentPid, loaderIndex, classHash, false);
                if (Strings.isNullOrEmpty(jarId)) {
                    logger.error("Can't find module ID in module group {} for snapshot frame processing (PID: {}; LI: {}; CH: {}).",
                            classpathData.getClasspathKey(), agentPid, loaderIndex, classHash);
                    processedStack.addFrames(frame);
                    continue;
                }
                RecordingEventProto.PRecordedFrameLite processedFrame = frame.toBuilder().setJarId(jarId).build();
                processedStack.addFrames(processedFrame);
            } catch (Exception e) {
                logger.error("Error processing snapshot stack frame (module group: {}; PID: {}; LI: {}; CH: {}).",
                        classpathData.getClasspathKey(), agentPid, loaderIndex, classHash);
                processedStack.addFrames(frame);
            }
        }
        return processedStack.build();
    }
}
