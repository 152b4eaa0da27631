/*
 * Keeps encrypted unsanitized WhiteTiger bytes inline in a PSilverNamerPart for hosted storage,
 * copying them into the builder and reading them back as a new array; the put step always reports
 * success.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.storage.handler.StorageWhiteTigerHandler;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;

public class HostedStorageWhiteTigerHandler extends StorageWhiteTigerHandler {

  public HostedStorageWhiteTigerHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  protected boolean internalPutWhiteTiger(
      TailorProto.PSilverNamerPart.Builder whiteTigerBuilder, byte[] encryptedUnsanitizedBytes) {
    whiteTigerBuilder.setEncryptedUnsanitized(ByteString.copyFrom(encryptedUnsanitizedBytes));
    return true;
  }

  @Override
  public byte[] getWhiteTiger(TailorProto.PSilverNamerPart whiteTiger) {
    // An unset field yields an empty array, not null.
    return whiteTiger.getEncryptedUnsanitized().toByteArray();
  }
}
