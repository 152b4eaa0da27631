/*
 * Stores encrypted Cerebro snapshot bytes for hosted storage by writing them straight into the
 * snapshot proto, so the data travels inside the message rather than in a separate store.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.storage.handler.StorageCerebroHandler;
import com.welbezo.common.messages.CerebroProto;
import com.welbezo.common.messages.StorageProto;

public class HostedStorageCerebroHandler extends StorageCerebroHandler {

  public HostedStorageCerebroHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  protected boolean internalPutCerebroData(
      CerebroProto.PCerebroSnapshot.Builder cerebroSnapshotBuilder, byte[] encryptedCerebroBytes) {
    // ByteString.copyFrom copies the array, so later changes to encryptedCerebroBytes do not reach
    // the builder; success is reported unconditionally.
    cerebroSnapshotBuilder.setEncryptedCerebroData(ByteString.copyFrom(encryptedCerebroBytes));
    return true;
  }
}
