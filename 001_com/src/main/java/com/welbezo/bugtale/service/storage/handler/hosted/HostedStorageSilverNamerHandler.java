/*
 * Keeps encrypted unsanitized SilverNamer bytes inside the part proto for hosted storage: the put
 * step copies them into the builder and always reports success, and getSilverNamerData reads them
 * back as a new byte array.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.storage.handler.StorageSilverNamerHandler;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;

public class HostedStorageSilverNamerHandler extends StorageSilverNamerHandler {

  public HostedStorageSilverNamerHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  protected boolean internalPutSilverNamerData(
      TailorProto.PSilverNamerPart.Builder silverNamerPartBuilder, byte[] encryptedUnsanitizedBytes) {
    silverNamerPartBuilder.setEncryptedUnsanitized(ByteString.copyFrom(encryptedUnsanitizedBytes));
    return true;
  }

  @Override
  public byte[] getSilverNamerData(TailorProto.PSilverNamerPart silverNamerPart) {
    // With the field unset, protobuf yields an empty ByteString, so this returns an empty array
    // rather than null.
    return silverNamerPart.getEncryptedUnsanitized().toByteArray();
  }
}
