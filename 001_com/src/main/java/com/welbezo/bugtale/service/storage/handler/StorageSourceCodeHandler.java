/*
 * Stores class source code bytes, describes where they are kept, and reads them back, with the
 * backend chosen from the service's storage settings. The put and info methods let the subclass
 * fill the proto, then stamp it with the storage type. getSourceCode fetches the stored bytes
 * through the subclass and turns them back into a class output message.
 */
package com.welbezo.bugtale.service.storage.handler;

import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.hosted.HostedStorageSourceCodeHandler;
import com.welbezo.bugtale.service.storage.handler.hybrid.HybridStorageSourceCodeHandler;
import com.welbezo.bugtale.service.util.ObfuscateProtoUtil;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.messages.TailorProto;
import com.welbezo.common.messages.UnobfuscableProto;
import com.welbezo.common.util.crypto.Cryptonite;

public abstract class StorageSourceCodeHandler extends StorageHandler {
    protected StorageSourceCodeHandler(String serviceId) {
        super(serviceId);
    }

    /**
     * Returns false without setting the storage type when internalPutSourceCode fails; the storage
     * type is set only on success.
     */
    public boolean putSourceCode(TailorProto.PProcessedClassData.Builder classBuilder,
                                 byte[] encryptedSourceCode) {
        if (!internalPutSourceCode(classBuilder, encryptedSourceCode)) {
            return false;
        }
        classBuilder.setStorageType(getStorageType());
        return true;
    }

    /**
     * Unlike the put methods there is no failure result: the storage type is always set once the
     * subclass has filled the info.
     */
    public void toSourceCodeInfo(ServiceProto.PSourceCodeInfo.Builder infoBuilder,
                                 TailorProto.PProcessedClassData classOutput) {
        internalToSourceCodeInfo(infoBuilder, classOutput);
        infoBuilder.setStorageType(getStorageType());
    }

    /**
     * Returns null when the subclass gives no bytes for the preview request. Otherwise it passes
     * the bytes and cryptonite to ServiceCryptoUtil.decryptMessage to parse the stored message,
     * then converts that message into the returned class output type.
     */
    public DecompileProto.PSourceCodePostprocessorClassOutput getSourceCode(
            TailorProto.PTailorRequestPreview previewRequest,
            Cryptonite cryptonite) {
        byte[] protoBytes = internalGetSourceCode(previewRequest);
        if (protoBytes == null) {
            return null;
        }

        UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated targetOutputUnobfuscated =
                ServiceCryptoUtil.decryptMessage(cryptonite, protoBytes,
                        UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated.class,
                        UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated.newBuilder());
        return ObfuscateProtoUtil.obfuscate(targetOutputUnobfuscated);
    }

    protected abstract boolean internalPutSourceCode(TailorProto.PProcessedClassData.Builder classBuilder,
                                                     byte[] encryptedSourceCode);

    protected abstract void internalToSourceCodeInfo(ServiceProto.PSourceCodeInfo.Builder infoBuilder,
                                                     TailorProto.PProcessedClassData classOutput);

    protected abstract byte[] internalGetSourceCode(TailorProto.PTailorRequestPreview previewRequest);

    /**
     * Hosted handlers take only the service id, while hybrid handlers also get the hybrid settings
     * and connection tracker. Any other storage type throws IllegalArgumentException.
     */
    public static StorageSourceCodeHandler create(ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        StorageProto.PStorageSettings settings = serviceFace.getStorageSettings();
        switch (settings.getStorageType()) {
            case STORAGE_TYPE_HOSTED:
                return new HostedStorageSourceCodeHandler(serviceId);
            case STORAGE_TYPE_HYBRID:
                return new HybridStorageSourceCodeHandler(serviceId, settings.getHybridStorageSettings(),
                        serviceFace.getHybridConnectionTracker());
            default:
                throw new IllegalArgumentException("Unknown storage type: " + settings.getStorageType());
        }
    }
}
