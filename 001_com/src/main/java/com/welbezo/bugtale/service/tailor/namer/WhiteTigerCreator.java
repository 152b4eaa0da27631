/*
 * Turns a symbol map into a stored part. Keys go into the part's sanitized list as they are, and
 * values go into a separate message that ServiceCryptoUtil encrypts with
 * serviceFace.getCryptonite(). Both lists are filled in the same pass over the map, so position i
 * in one matches position i in the other. The part is stored together with the encrypted bytes
 * before it is built, and a failed store throws StorageException, so no part is returned.
 */
package com.welbezo.bugtale.service.tailor.namer;

import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.StorageException;
import com.welbezo.bugtale.service.storage.handler.StorageWhiteTigerHandler;
import com.welbezo.common.messages.TailorProto;
import com.welbezo.common.messages.UnobfuscableProto;

import java.util.Map;

public class WhiteTigerCreator {

  private static TailorProto.PSilverNamerPart createFullSymbolsProto(ServiceFace serviceFace, Map<String, String> stringMap) {
    final TailorProto.PSilverNamerPart.Builder whiteTigerBuilder = TailorProto.PSilverNamerPart.newBuilder();
    whiteTigerBuilder.setNamerType(TailorProto.PSilverNamerPart.Type.WHITE_TIGER);

    final UnobfuscableProto.PSilverNamerPartUnsanitizedUnobfuscated.Builder sanitizedBuilder = UnobfuscableProto.PSilverNamerPartUnsanitizedUnobfuscated.newBuilder();
    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
      whiteTigerBuilder.addSanitized(entry.getKey());
      sanitizedBuilder.addUnsanitized(entry.getValue());
    }

    final byte[] encryptedUnsanitizedBytes = ServiceCryptoUtil.encryptMessage(serviceFace.getCryptonite(), sanitizedBuilder.build());
    final StorageWhiteTigerHandler storageHandler = StorageWhiteTigerHandler.create(serviceFace);

    if (!storageHandler.putWhiteTiger(whiteTigerBuilder, encryptedUnsanitizedBytes)) {
      throw new StorageException("Error storing white tiger");
    }

    return whiteTigerBuilder.build();
  }

  /**
   * Only delegates and adds no checks, so an empty map still produces, stores and returns an empty
   * part.
   */
  public static TailorProto.PSilverNamerPart create(ServiceFace serviceFace, Map<String, String> stringMap) {
    return createFullSymbolsProto(serviceFace, stringMap);
  }
}
