/*
 * Forwards storage delete requests to a hybrid storage server. The request is turned into records
 * by the inherited toRecords and passed to a storage client built from the hybrid settings, and
 * the client's boolean result is returned as is.
 */
package com.welbezo.bugtale.service.storage.handler.hybrid;

import com.welbezo.bugtale.service.storage.handler.StorageDeleteHandler;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.storage.hybrid.HybridStorageClient;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.StorageProto;

public class HybridStorageDeleteHandler extends StorageDeleteHandler {

  private final HybridStorageClient storageClient;

  public HybridStorageDeleteHandler(
      String serviceId, StorageProto.PHybridStorageSettings hybridStorageSettings,
      HybridConnectionTracker hybridConnectionTracker) {
    super(serviceId);

    // The client is created once in the constructor and reused for every delete.
    storageClient = HybridStorageClient.create(hybridStorageSettings, hybridConnectionTracker);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HYBRID;
  }

  @Override
  public boolean delete(ServicePushProto.PStorageDeleteRequest deleteRequest) {
    return storageClient.delete(toRecords(deleteRequest));
  }
}
