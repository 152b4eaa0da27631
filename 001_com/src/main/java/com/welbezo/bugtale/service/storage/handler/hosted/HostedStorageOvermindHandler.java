/*
 * Stores encrypted Overmind snapshot bytes for hosted storage by writing a copy of them into the
 * snapshot proto itself; the put step always reports success.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.storage.handler.StorageOvermindHandler;
import com.welbezo.common.messages.OvermindProto;
import com.welbezo.common.messages.StorageProto;

public class HostedStorageOvermindHandler extends StorageOvermindHandler {

  public HostedStorageOvermindHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  protected boolean internalPutOvermindData(
      OvermindProto.POvermindSnapshot.Builder overmindSnapshotBuilder, byte[] encryptedOvermindBytes) {
    // copyFrom copies the array, so later changes to the input do not reach the builder.
    overmindSnapshotBuilder.setEncryptedOvermindData(ByteString.copyFrom(encryptedOvermindBytes));
    return true;
  }
}
