/*
 * Extends the hosted hit handling with a second, hybrid copy of the data. Each batch keeps the
 * hosted combined buffer and its ID, and also carries the encrypted combined buffer, each hit's
 * offset and length into it, and a hybrid ID. The hosted steps always run first through super. The
 * hybrid steps then repeat the same pattern: a placeholder or absent hybrid ID triggers an upload
 * to the storage server under the "hits" category, and a failure throws StorageException.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.storage.StorageException;
import com.welbezo.bugtale.service.storage.data.HitBatchStorageData;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageHitHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.util.collections.IntPair;
import com.welbezo.common.util.unique.UUIDUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridStorageHitHandler extends HostedStorageHitHandler {

  private final Logger logger = LoggerFactory.getLogger(HybridStorageHitHandler.class);

  private final HybridStorageClient storageClient;

  public HybridStorageHitHandler(
      String serviceId, StorageProto.PHybridStorageSettings hybridStorageSettings,
      HybridConnectionTracker hybridConnectionTracker) {
    super(serviceId);

    storageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HYBRID;
  }

  /**
   * Only the variables argument changes; decodedClassJars, liveStack and actualLiveDataSize reach
   * the hosted builder unchanged.
   */
  @Override
  public ByteBuffer buildLiveHitBuffer(
      byte[] decodedClassJars, byte[] liveStack, byte[] encryptedLiveVariables,
      int actualLiveDataSize) {
    // The live buffer is built without the encrypted live variables.
    return super.buildLiveHitBuffer(
        decodedClassJars, liveStack, new byte[0], actualLiveDataSize);
  }

  @Override
  public void fillAddHitRequestWithStorageData(
      ServiceProto.PAddHitRequest.Builder addHitRequestBuilder, HitBatchStorageData hitBatchStorageData,
      int hitStorageDataIndex) {
    // The hosted offset and length are set first; the hybrid pair below locates the same hit
    // within the encrypted combined data, so each hit gets two independent positions.
    super.fillAddHitRequestWithStorageData(
        addHitRequestBuilder, hitBatchStorageData, hitStorageDataIndex);

    IntPair hybridDataPosition =
        hitBatchStorageData.getEncryptedHitDataPosition(hitStorageDataIndex);
    addHitRequestBuilder.setHybridDataOffset(hybridDataPosition.getFirst());
    addHitRequestBuilder.setHybridDataLength(hybridDataPosition.getSecond());
  }

  @Override
  public void fillUploadHitDataWithStorageData(
      ServiceProto.PUploadHitData.Builder uploadHitDataBuilder,
      ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
      HitBatchStorageData hitBatchStorageData) {
    super.fillUploadHitDataWithStorageData(
        uploadHitDataBuilder, addHitBatchBuilder, hitBatchStorageData);

    // Uses the same placeholder as the hosted ID, so internalAddHitRequestBatchWithActualHitDataId
    // treats both IDs as not yet uploaded.
    if (!addHitBatchBuilder.hasHybridDataId()) {
      addHitBatchBuilder.setHybridDataId("__EMPTY_HIT_DATA_ID__");
    }

    byte[] totalEncryptedHitData = hitBatchStorageData.getTotalEncryptedHitData();
    uploadHitDataBuilder.setTotalEncryptedHitData(ByteString.copyFrom(totalEncryptedHitData));
  }

  @Override
  protected boolean internalAddHitRequestBatchWithActualHitDataId(
      ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder, HitBatchStorageData hitBatchStorageData) {
    // The hosted upload runs first and may throw before any hybrid upload happens; its result is
    // kept so that a batch whose hybrid ID is already real still reports whether the hosted ID
    // changed.
    boolean protoChanged =
        super.internalAddHitRequestBatchWithActualHitDataId(addHitBatchBuilder, hitBatchStorageData);

    // If the hosted ID is absent and the hybrid ID is real, super uploads and returns true, so
    // true is returned; if both IDs are real, false is returned.
    if (addHitBatchBuilder.hasHybridDataId() &&
        !addHitBatchBuilder.getHybridDataId().equals("__EMPTY_HIT_DATA_ID__")) {
      return protoChanged;
    }

    byte[] totalEncryptedHitData = hitBatchStorageData.getTotalEncryptedHitData();
    String hybridHitDataId = uploadHitData(totalEncryptedHitData);
    if (hybridHitDataId == null) {
      logger.error("Error storing snapshot data in storage server ({} bytes).",
          totalEncryptedHitData.length);

      // By this point the hosted ID may already have been set on the builder.
      throw new StorageException("Error setting snapshot data hybrid buffer ID.");
    }

    addHitBatchBuilder.setHybridDataId(hybridHitDataId);

    return true;
  }

  private String uploadHitData(byte[] encryptedHitData) {
    // The prefix plus a fresh UUID is stored under "hits" for this service; null means the
    // client's put failed.
    String hybridHitDataId = "HYB_HIT_" + UUIDUtils.generateSafeUUID();
    if (!storageClient.put(getServiceId(), "hits",
        hybridHitDataId, encryptedHitData)) {
      return null;
    }

    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.debug("Hybrid hit data uploaded ({} bytes). hybridDataId: {}",
          encryptedHitData.length, hybridHitDataId);
    }
    return hybridHitDataId;
  }
}
