/*
 * Stores encrypted Overmind snapshot bytes in a hybrid storage server rather than inside the
 * snapshot. A put creates a new ID and sends the bytes under the "overmind" category for this
 * service. On success it writes only the ID into the snapshot builder; a failed upload logs the
 * size and returns false, leaving the builder untouched.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.storage.handler.StorageOvermindHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.OvermindProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.util.unique.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridStorageOvermindHandler extends StorageOvermindHandler {

  private final Logger logger = LoggerFactory.getLogger(HybridStorageOvermindHandler.class);

  /**
   * One client per handler, built in the constructor from the hybrid settings and tracker.
   */
  private final HybridStorageClient storageClient;

  public HybridStorageOvermindHandler(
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
  protected boolean internalPutOvermindData(
      OvermindProto.POvermindSnapshot.Builder overmindSnapshotBuilder, byte[] encryptedOvermindBytes) {
    String overmindDataId = uploadOvermindData(encryptedOvermindBytes);
    // The error log reports only the byte count, not the data.
    if (overmindDataId == null) {
      logger.error("Error storing snapshot JVM View data in storage server ({} bytes).",
          encryptedOvermindBytes.length);

      return false;
    }

    overmindSnapshotBuilder.setHybridOvermindId(overmindDataId);

    return true;
  }

  private String uploadOvermindData(byte[] encryptedOvermindBytes) {
    // A fresh ID on each call means no two uploads share a key, even for identical bytes.
    String overmindDataId =
        "HYB_OM_" + UUIDUtils.generateSafeUUID();
    if (!storageClient.put(getServiceId(), "overmind",
        overmindDataId, encryptedOvermindBytes)) {
      return null;
    }

    // Verbose logging adds the size and the new ID on success.
    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.debug("Hybrid overmind data uploaded ({} bytes). overmindDataId: {}",
          encryptedOvermindBytes.length, overmindDataId);
    }
    return overmindDataId;
  }
}
