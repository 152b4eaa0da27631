/*
 * Keeps encrypted source code inline for hosted storage. The put step copies the ciphertext into
 * the processed class proto, the info step passes that same ByteString on into the source code
 * info, and the read step takes the ciphertext from a preview request.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.storage.handler.StorageSourceCodeHandler;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;

public class HostedStorageSourceCodeHandler extends StorageSourceCodeHandler {

  public HostedStorageSourceCodeHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  protected boolean internalPutSourceCode(
      TailorProto.PProcessedClassData.Builder classBuilder, byte[] encryptedSourceCode) {
    ByteString ciphertextBytes = ByteString.copyFrom(encryptedSourceCode);
    classBuilder.setEncryptedData(ciphertextBytes);

    return true;
  }

  @Override
  protected void internalToSourceCodeInfo(
      ServiceProto.PSourceCodeInfo.Builder infoBuilder, TailorProto.PProcessedClassData classOutput) {
    infoBuilder.setEncryptedSourceCode(classOutput.getEncryptedData());
  }

  @Override
  protected byte[] internalGetSourceCode(TailorProto.PTailorRequestPreview previewRequest) {
    // An unset field gives null here rather than an empty array, so callers can tell an absent
    // source from an empty ciphertext.
    if (!previewRequest.hasEncryptedSource()) {
      return null;
    }

    return previewRequest.getEncryptedSource().toByteArray();
  }
}
