/*
 * Prepares snapshot hit data for hosted storage. Each hit request carries an offset and length
 * into one combined batch buffer. The whole buffer either goes inline in an upload message or goes
 * to a signed remote URL obtained from the backend, whose returned ID is then written into the
 * batch. A placeholder ID marks a batch whose data has not yet been uploaded, and the upload step
 * replaces that placeholder or an absent ID.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.storage.StorageException;
import com.welbezo.bugtale.service.storage.data.HitBatchStorageData;
import com.welbezo.bugtale.service.storage.handler.StorageHitHandler;
import com.welbezo.bugtale.tailor.HitBufferUtil;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.util.collections.IntPair;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostedStorageHitHandler extends StorageHitHandler {

  private final Logger logger = LoggerFactory.getLogger(HostedStorageHitHandler.class);

  public HostedStorageHitHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  public ByteBuffer buildLiveHitBuffer(
      byte[] decodedClassJars, byte[] liveStack, byte[] encryptedLiveVariables,
      int actualLiveDataSize) {
    // Passes every argument through unchanged, including the encrypted live variables; subclasses
    // override this to change what goes into the buffer.
    return HitBufferUtil.buildLiveBuffer(
        decodedClassJars, liveStack, encryptedLiveVariables, actualLiveDataSize);
  }

  @Override
  public void fillAddHitRequestWithStorageData(
      ServiceProto.PAddHitRequest.Builder addHitRequestBuilder, HitBatchStorageData hitBatchStorageData,
      int hitStorageDataIndex) {
    // The pair gives this hit's slice of the batch's combined data: first is the offset, second
    // the length, so (120, 40) means bytes 120 to 159.
    IntPair hitDataPosition = hitBatchStorageData.getHitDataPosition(hitStorageDataIndex);
    addHitRequestBuilder.setDataOffset(hitDataPosition.getFirst());
    addHitRequestBuilder.setDataLength(hitDataPosition.getSecond());
  }

  @Override
  public void fillUploadHitDataWithStorageData(
      ServiceProto.PUploadHitData.Builder uploadHitDataBuilder,
      ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
      HitBatchStorageData hitBatchStorageData) {
    // An absent ID is filled with the placeholder, which
    // internalAddHitRequestBatchWithActualHitDataId still treats as not uploaded.
    if (!addHitBatchBuilder.hasHitDataId()) {
      addHitBatchBuilder.setHitDataId("__EMPTY_HIT_DATA_ID__");
    }

    byte[] totalHitData = hitBatchStorageData.getTotalHitData();
    uploadHitDataBuilder.setTotalHitData(ByteString.copyFrom(totalHitData));
  }

  @Override
  protected boolean internalAddHitRequestBatchWithActualHitDataId(
      ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder, HitBatchStorageData hitBatchStorageData) {
    // A real ID means the data was already uploaded, so nothing changes and false is returned; an
    // absent ID or the placeholder leads to the upload below.
    if (addHitBatchBuilder.hasHitDataId() &&
        !addHitBatchBuilder.getHitDataId().equals("__EMPTY_HIT_DATA_ID__")) {
      return false;
    }

    byte[] totalHitData = hitBatchStorageData.getTotalHitData();
    String hitDataId = uploadHitData(totalHitData);
    // A null ID stands for every kind of upload failure, and here it becomes a StorageException
    // rather than a false return.
    if (hitDataId == null) {
      logger.error("Error uploading snapshot data to remote storage service ({} bytes).",
          totalHitData.length);

      throw new StorageException("Error setting snapshot data buffer ID.");
    }

    addHitBatchBuilder.setHitDataId(hitDataId);

    return true;
  }

  /**
   * Returns the ID under which hitData was stored, or null when the link request throws or yields
   * null, the URL is empty, or the byte put fails.
   */
  private String uploadHitData(byte[] hitData) {
    ServiceServletProto.PGetLinkForHitRequest request = ServiceServletProto.PGetLinkForHitRequest.newBuilder()
        .setServiceId(getServiceId())
        .build();

    ServiceServletProto.PGetLinkForHitResult getLinkForHit;
    try {
      getLinkForHit = BackendInterface.get().getLinkForHit(request);
      if (getLinkForHit == null) {
        return null;
      }
    } catch (Exception e) {
      logger.error("Error retrieving signed remote storage URL for snapshot data upload.", e);

      return null;
    }

    String hitDataOutputUrl = getLinkForHit.getHitDataOutputUrl();
    if (hitDataOutputUrl.isEmpty()) {
      return null;
    }

    // The ID comes from the same link result as the URL and is returned only after the bytes were
    // put there successfully.
    boolean uploaded = IOManager.putBytesSafe(hitDataOutputUrl, hitData);
    if (!uploaded) {
      return null;
    }

    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.debug("Hit data uploaded. hitDataId: {}", getLinkForHit.getHitDataId());
    }
    return getLinkForHit.getHitDataId();
  }
}
