/*
 * Stores encrypted Cerebro snapshot bytes in a hybrid storage server instead of inside the
 * snapshot. Each put generates a fresh ID and sends the bytes through the storage client under the
 * "cerebro" category for this service. On success it records only that ID in the snapshot builder;
 * on failure it logs and returns false, leaving the builder unchanged.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.storage.handler.StorageCerebroHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.CerebroProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.util.unique.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridStorageCerebroHandler extends StorageCerebroHandler {

  private final Logger logger = LoggerFactory.getLogger(HybridStorageCerebroHandler.class);

  /**
   * Created once per handler from the hybrid settings and connection tracker, and used for every
   * upload.
   */
  private final HybridStorageClient storageClient;

  public HybridStorageCerebroHandler(
      String serviceId, StorageProto.PHybridStorageSettings hybridStorageSettings,
      HybridConnectionTracker hybridConnectionTracker) {
    super(serviceId);

    storageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HYBRID;
  }

  @Override
  protected boolean internalPutCerebroData(
      CerebroProto.PCerebroSnapshot.Builder cerebroSnapshotBuilder, byte[] encryptedCerebroBytes) {
    String cerebroDataId = uploadCerebroData(encryptedCerebroBytes);
    if (cerebroDataId == null) {
      logger.error("Error storing snapshot Log View data in storage server ({} bytes).",
          encryptedCerebroBytes.length);

      return false;
    }

    cerebroSnapshotBuilder.setHybridCerebroId(cerebroDataId);

    return true;
  }

  private String uploadCerebroData(byte[] encryptedCerebroBytes) {
    // A new ID is made on each call, so a repeated put of the same bytes uses a different key.
    String cerebroDataId = "HYB_CER_" + UUIDUtils.generateSafeUUID();
    if (!storageClient.put(getServiceId(), "cerebro",
        cerebroDataId, encryptedCerebroBytes)) {
      return null;
    }

    // Only the byte count and ID are logged, and only when verbose logging is on.
    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.debug("Hybrid cerebro data uploaded ({} bytes). cerebroDataId: {}",
          encryptedCerebroBytes.length, cerebroDataId);
    }
    return cerebroDataId;
  }
}
