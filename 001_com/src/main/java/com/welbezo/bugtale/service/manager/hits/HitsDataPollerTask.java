/*
 * Queues upload batches as ".uhd" files in the hits work folder and runs a background loop that
 * uploads them oldest first. insertToQueue serializes a batch to a temp file and renames it into
 * place. doRun repeatedly sleeps, trims the folder to the configured size, reads the oldest file,
 * rewrites it when its ID was updated, sends it to the backend and deletes it on success. A failed
 * send makes the loop wait up to a minute, or until a network property change arrives, before
 * retrying. A watcher is told about each iteration, enqueue and file step so validateThreadRunning
 * can check for a stuck loop.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.DiskSpaceManager;
import com.welbezo.bugtale.service.manager.SettingsManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.NetUtils;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;
import com.welbezo.common.util.date.DateUtil;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.timing.Lapwatch;
import com.welbezo.common.util.timing.TimingUtil;
import com.welbezo.common.util.unique.UUIDUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitsDataPollerTask extends CancelableTask
        implements PropertyChangeListener {

    /**
     * Volatile is required by the double-checked locking below so other threads never see a partly
     * constructed instance.
     */
    private static volatile HitsDataPollerTask instance;

    /**
     * Lazily creates the single instance; the lock is taken only while the field is still null.
     */
    public static HitsDataPollerTask getInstance() {
        if (instance == null) {
            synchronized (HitsDataPollerTask.class) {
                if (instance == null) {
                    instance = new HitsDataPollerTask();
                }
            }
        }
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(HitsDataPollerTask.class);

    private final int MAX_THREAD_WAIT_TIME = 60000;
    private final int WAIT_BETWEEN_RUNS = 2500;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes without iteration progress.
     */
    private final long HIT_DATA_POLLER_STUCK_THRESHOLD_MILLIS = 5 * 60 * 1000;

    /**
     * Monitor shared by propertyChange, which notifies, and handleNetworkError, which waits.
     */
    private final Object notifyObject = new Object();

    private final HitsDataPollerTaskWatcher watcher;

    private HitsDataPollerTask() {
        watcher = new HitsDataPollerTaskWatcher();
    }

    /**
     * Delegates the stuck check to the watcher with the five-minute threshold; the reaction to a
     * stuck loop is decided there.
     */
    public void validateThreadRunning() {
        watcher.validateThreadRunning(HIT_DATA_POLLER_STUCK_THRESHOLD_MILLIS);
    }

    /**
     * Returns the new file name, or null when writing failed; the watcher is told of the enqueue
     * before the write, so failed writes are counted too. Millis plus a UUID keep names unique,
     * and the ".uhd" suffix is what the poller scans for.
     */
    public String insertToQueue(UploadHitData uploadHitData) {
        watcher.fileEnqueued();
        final String outputFileName = "UHD_" + DateUtil.nowAsMillisString() + "_" + UUIDUtils.generateUUID() + ".uhd";
        if (!writeHitDataFile(uploadHitData, outputFileName)) {
            return null;
        }
        return outputFileName;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change event wakes the poller thread parked in handleNetworkError.
        synchronized (notifyObject) {
            notifyObject.notifyAll();
        }
    }

    private void handleNetworkError() {

        // Registering makes a network change end the wait early; otherwise the wait times out
        // after 60000 ms and the loop simply retries.
        NetUtils.addListener(this);

        try {
            synchronized (notifyObject) {
                notifyObject.wait(MAX_THREAD_WAIT_TIME);
            }
        } catch (Exception e) {
            logger.error("Snapshot uploader: Error waiting for notification.", e);
        }
    }

    /**
     * Temp files end in ".temp", so a half-written batch is never picked up here.
     */
    private File getOldestHitDataFile() {

        final File rootFolder = new File(ServiceWorkFolders.HITS_DATA);
        return FileUtil.getOldestFile(rootFolder, ".uhd");
    }

    /**
     * Deletes the oldest ".uhd" files until the folder fits the configured limit; not reaching the
     * target is only logged and the upload continues.
     */
    private void enforceWorkDirSizeLimit() {
        final long maxWorkDirSize
                = SettingsManager.getInstance().getSettings().getMaxHitDataWorkDirSize();

        if (!FileUtil.deleteOldestFiles(new File(ServiceWorkFolders.HITS_DATA), ".uhd", maxWorkDirSize)
                .isTargetSizeAchieved()) {
            logger.warn("Error cleaning up snapshot uploader work dir (enforcing size limit: {} bytes).",
                    maxWorkDirSize);
        }
    }

    /**
     * Writes to "<name>.temp" and then moves it, so a ".uhd" file only ever appears complete.
     * Returns false without writing when the disk space check refuses the size.
     */
    private boolean writeHitDataFile(UploadHitData uploadHitData, String fileName) {

        final String tempFilename = fileName + ".temp";
        final File tempFile = new File(ServiceWorkFolders.HITS_DATA, tempFilename);
        final File file = new File(ServiceWorkFolders.HITS_DATA, fileName);

        // Make sure there are no leftover files

        FileUtils.deleteQuietly(tempFile);

        try {
            final ServiceProto.PUploadHitData uploadHitDataProto = uploadHitData.toProto();
            final byte[] uploadHitDataByteArray = uploadHitDataProto.toByteArray();

            if (!DiskSpaceManager.getInstance().canWriteFile(tempFilename, uploadHitDataByteArray.length)) {
                return false;
            }

            FileUtils.writeByteArrayToFile(tempFile, uploadHitDataByteArray);
            // Commons IO moveFile fails when the destination exists, so an older copy with the
            // same name (the ID-update rewrite) is removed first.
            FileUtils.deleteQuietly(file);
            FileUtils.moveFile(tempFile, file);
            return true;
        } catch (Exception e) {
            logger.error("Error writing snapshot upload data to disk (UHD): {}, {}.",
                    tempFile, file, e);
            return false;
        } finally {
            // Runs on every path; after a successful move the temp file is already gone, after a
            // failure it removes the partial write.
            FileUtils.deleteQuietly(tempFile);
        }
    }

    /**
     * Returns null on any read or parse error; the caller then deletes the file.
     */
    private UploadHitData readHitDataFile(File hitDataFile) {

        try {
            final byte[] uploadHitDataByteArray = FileUtils.readFileToByteArray(hitDataFile);
            final ServiceProto.PUploadHitData uploadHitDataProto
                    = ServiceProto.PUploadHitData.parseFrom(uploadHitDataByteArray);
            final UploadHitData uploadHitData = UploadHitData.fromProto(uploadHitDataProto);
            return uploadHitData;
        } catch (Exception e) {
            logger.error("Error reading snapshot upload data from disk (UHD): {}.",
                    hitDataFile, e);
            return null;
        }
    }

    @Override
    protected void doRun() {

        // watcher.iterationDone sits in a finally so each iteration is closed even when
        // internalRun throws.
        while (!this.isCancelled()) {
            final Lapwatch lapwatch = watcher.iterationStart();
            try {
                internalRun(lapwatch);
            } finally {
                watcher.iterationDone();
            }
        }
    }

    private void internalRun(Lapwatch lapwatch) {

        lapwatch.lap("start");

        // An interrupted sleep cancels the task, ending the while loop in doRun.
        if (!TimingUtil.safeSleep(WAIT_BETWEEN_RUNS)) {
            logger.warn("Snapshot uploader sleep interrupted.");
            this.cancel();
            return;
        }

        lapwatch.lap("sleep");

        try {

            // Sample Hit buffer

            final boolean sampleSuccess = this.sampleHitQueue(lapwatch);

            if (!sampleSuccess) {
                handleNetworkError();
                lapwatch.lap("net-error");
            }

        } catch (Throwable t) {

            // Throwable is caught so the loop survives any error; an OutOfMemoryError is reported
            // to the watcher, and logging is wrapped because it may itself throw under memory
            // pressure.
            if (t instanceof OutOfMemoryError) {
                watcher.oomOccurred();
            }

            lapwatch.lap("exception");

            try {
                logger.error("Error in snapshot uploader.", t);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Sample the queue, returns true if the upload was successful or it's safe to
     * attempt sending the next batch. returns false if the upload failed and the
     * loop should wait before retrying
     */
    private boolean sampleHitQueue(Lapwatch lapwatch) {

        if (ServiceConfigHelper.isVerboseHitsPoller()) {
            logger.info("Snapshot uploader verbose log: Sampling upload queue ({}).",
                    ServiceWorkFolders.HITS_DATA);
        }

        enforceWorkDirSizeLimit();
        lapwatch.lap("size-limit");

        // Upload old HitBatch if on disk

        final File hitDataFile = getOldestHitDataFile();
        // An empty queue counts as success; the next check happens after the 2500 ms sleep.
        if (hitDataFile == null) {
            if (ServiceConfigHelper.isVerboseHitsPoller()) {
                logger.info("Snapshot uploader verbose log: No snapshot upload data files found.");
            }
            return true;
        }

        lapwatch.lap("oldest");

        watcher.foundHitDataFile(hitDataFile);

        final UploadHitData uploadHitData = readHitDataFile(hitDataFile);
        // An unreadable file is dropped and true is returned, so the next file is tried on the
        // following iteration instead of blocking the queue.
        if (uploadHitData == null) {
            FileUtils.deleteQuietly(hitDataFile);
            return true;
        }

        lapwatch.lap("reading-hit");

        watcher.readHitDataFile(hitDataFile);

        final ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder = uploadHitData.getAddHitBatchBuilder();

        try {

            // When the ID changes, the file is rewritten under its own name so retries reuse the
            // new ID; a failed rewrite returns false and triggers the network wait.
            if (uploadHitData.updateHitDataId()) {

                final String hitDataFileName = hitDataFile.getName();
                final String hitDataId = addHitBatchBuilder.getHitDataId();

                logger.info("Updating snapshot data buffer ID for {}: {}.",
                        hitDataFileName, hitDataId);

                if (!writeHitDataFile(uploadHitData, hitDataFileName)) {
                    return false;
                }
            }

        } catch (Exception e) {
            logger.error("Error updating snapshot data buffer ID for {}.",
                    hitDataFile, e);
            return false;
        }

        lapwatch.lap("upload-hit-data");

        boolean batchSizeExceedsLimit = false;
        int batchSize = 0;

        try {

            final ServiceProto.PAddHitRequestBatch addHitBatch = addHitBatchBuilder.build();

            batchSize = addHitBatch.getSerializedSize();
            // The size check only decides whether the file is dropped if the send fails.
            batchSizeExceedsLimit = batchSize > SettingsManager.getInstance().getSettings().getMaxHitDataFileSize();

            logger.info("Uploading snapshot batch (batch UUID: {}; file: {}; snapshots: {}; size: {} bytes); {} batches remain.",
                    addHitBatch.getBatchUuid(), hitDataFile.getName(),
                    addHitBatch.getAddHitRequestCount(), batchSize, getRemainingBatchCount());

            BackendInterface.get().addHit(addHitBatch);

        } catch (Exception e) { // Build or send error

            String errorMessage = "Error uploading snapshot batch.";
            // Oversized batches that fail are deleted, others stay for retry. If build throws,
            // batchSize is still 0 and the file is kept. Example: limit 1000, batch 1500 bytes,
            // send throws, so the file is deleted.
            if (batchSizeExceedsLimit) {
                FileUtils.deleteQuietly(hitDataFile);
                errorMessage = errorMessage.concat(" Batch UUID: " + addHitBatchBuilder.getBatchUuid()
                        + ", size: " + batchSize + ". Size might be too large. Dropping file.");
            }
            logger.error(errorMessage, e);

            return false;
        }

        lapwatch.lap("upload-hit");

        // Delete batch if successfully sent

        FileUtils.deleteQuietly(hitDataFile);
        lapwatch.lap("done");
        return true;
    }

    /**
     * Used only for the log line; -1 signals that listing the folder failed.
     */
    private int getRemainingBatchCount() {
        try {
            return FileUtil.listFilesWithSuffix(new File(ServiceWorkFolders.HITS_DATA), ".uhd").size();
        } catch (Exception ignore) {
            return -1;
        }
    }
}
