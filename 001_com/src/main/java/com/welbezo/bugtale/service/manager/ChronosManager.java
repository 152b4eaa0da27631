package com.welbezo.bugtale.service.manager;

import com.welbezo.bugtale.service.util.ObfuscateProtoUtil;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.messages.ChronosProto;
import com.welbezo.common.messages.CryptoProto;
import com.welbezo.common.messages.UnobfuscableProto;
import com.welbezo.common.util.crypto.Cryptonite;
import com.welbezo.common.util.protobuf.JsonFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChronosManager {

    private static final Logger logger = LoggerFactory.getLogger(ChronosManager.class);

    /**
     * Never throws; callers get either the rebuilt settings or the default instance, whose timer
     * list is empty.
     */
    public static ChronosProto.PChronosSettings updateChronosSettingsSafe(ServiceFace serviceFace, AppProto.PServiceFaceSettings settings) {
        try {
            return updateChronosSettings(serviceFace, settings);
        } catch (Exception e) {
            logger.error("Error updating settings for code execution timers.", e);
        }
        return ChronosProto.PChronosSettings.getDefaultInstance();
    }

    private static ChronosProto.PChronosSettings updateChronosSettings(ServiceFace serviceFace, AppProto.PServiceFaceSettings settings) {

        if (!settings.hasChronosSettings()) {
            return ChronosProto.PChronosSettings.getDefaultInstance();
        }

        ChronosProto.PChronosSettings.Builder result = ChronosProto.PChronosSettings.newBuilder();

        Cryptonite cryptonite = serviceFace.getCryptonite();

        for (ChronosProto.PChronos chronos : settings.getChronosSettings().getChronosesList()) {

            if (!chronos.hasEncryptedChronosData()) {
                logger.warn("Error updating settings for code execution timer: Encrypted data missing for ID {}.", chronos.getId());
                continue;
            }

            ChronosProto.PChronosData chronosData = decryptChronosData(cryptonite, chronos.getEncryptedChronosData());

            // decryption failure has already been logged; skip this timer
            if (chronosData == null) {
                continue;
            }

            // Only the service ID, ID, decrypted data and enabled flag are copied; the encrypted
            // form is not carried into the result.
            result.addChronoses(ChronosProto.PChronos.newBuilder()
                    .setServiceId(chronos.getServiceId())
                    .setId(chronos.getId())
                    .setRawChronosData(chronosData)
                    .setEnabled(chronos.getEnabled()));
        }

        return result.build();
    }

    private static ChronosProto.PChronosData decryptChronosData(Cryptonite cryptonite, CryptoProto.PEncryptedData encryptedChronosData) {
        try {
            String plaintextStr = cryptonite.decryptString(encryptedChronosData);

            UnobfuscableProto.PChronosDataUnobfuscated.Builder decryptedChronosData = UnobfuscableProto.PChronosDataUnobfuscated.newBuilder();
            // JsonFormat.merge fills the builder from the decrypted JSON text; a parse error lands
            // in the catch below just like a decryption error, and the timer is skipped.
            JsonFormat.merge(plaintextStr, decryptedChronosData);

            return ObfuscateProtoUtil.obfuscate(decryptedChronosData.build());

        } catch (Exception e) {
            logger.error("Error decrypting data for code execution timer.", e);
            return null;
        }
    }
}
