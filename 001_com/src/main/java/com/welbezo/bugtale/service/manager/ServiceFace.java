/*
 * Holds one registered service's identity and the helper objects that act for it, and keeps its
 * storage and code settings current as settings messages arrive. Instances come only from the
 * static factories: a registered face's full key is validated through ServiceKey, and a failing
 * key yields null instead of a face. The constructor builds the crypto helper from the private
 * key, creates the per-service helpers, and starts both settings objects at built-in defaults.
 * settingsUpdated later replaces only the parts that a settings message carries, passing domino
 * and pluto settings on to their helpers.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.base.Strings;
import com.welbezo.bugtale.service.domino.DominoCensor;
import com.welbezo.bugtale.service.manager.classpath.ApplicationsFace;
import com.welbezo.bugtale.service.manager.hits.HitThrottler;
import com.welbezo.bugtale.service.pluto.PlutoFace;
import com.welbezo.bugtale.service.storage.StorageUtil;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.tailor.TailorFace;
import com.welbezo.common.messages.AppProto.PCodeSettings;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.ServiceProto.PRegisteredFace;
import com.welbezo.common.messages.StorageProto.PStorageSettings;
import com.welbezo.common.messages.StorageProto.PStorageType;
import com.welbezo.common.util.crypto.Cryptonite;

import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFace {

    private static final Logger logger = LoggerFactory.getLogger(ServiceFace.class);

    private final String serviceId;
    private final String serviceName;
    private final String servicePassword;
    private final String privateKey;
    private final String fullKey;
    /**
     * Built once from the private key and shared by every caller of getCryptonite.
     */
    private final Cryptonite cryptonite;

    private final HitThrottler hitThrottler;
    private final DominoCensor dominoCensor;
    private final HybridConnectionTracker hybridConnectionTracker;
    private final PlutoFace plutoFace;
    private final ApplicationsFace applicationsFace;
    private final TailorFace tailorFace;
    /**
     * Long-to-long map that the face owns but never touches itself; callers read and change it
     * through getLastValidTinyKeys.
     */
    private final TLongLongMap lastValidTinyKeys;

    //Defaults are initialized by constructor
    private volatile PStorageSettings storageSettings;
    /**
     * Both settings fields are volatile and replaced as whole immutable messages, so a reader sees
     * either the old or the new object without locking.
     */
    private volatile PCodeSettings codeSettings;

    /**
     * Private so that faces are made only through the of factories, which take their values from a
     * ServiceKey.
     */
    private ServiceFace(final String serviceId, final String serviceName, final String servicePassword,
                       final String privateKey, final String fullKey) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.servicePassword = servicePassword;
        this.privateKey = privateKey;
        this.fullKey = fullKey;

        cryptonite = new Cryptonite(privateKey);
        hitThrottler = HitThrottler.create(serviceId);
        dominoCensor = new DominoCensor();
        hybridConnectionTracker = HybridConnectionTracker.create();
        plutoFace = PlutoFace.create(serviceId);
        // These two helpers get a reference to the face while it is still being built, so the
        // fields assigned below are not yet set at that point.
        applicationsFace = ApplicationsFace.create(this);
        tailorFace = TailorFace.create(this);
        lastValidTinyKeys = new TLongLongHashMap();

        // Until settingsUpdated brings values, storage type is hosted and both bytecode flags are
        // false.
        storageSettings = getDefaultStorageSettings();
        codeSettings = getDefaultCodeSettings();
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServicePassword() {
        return servicePassword;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getFullKey() {
        return fullKey;
    }

    public Cryptonite getCryptonite() {
        return cryptonite;
    }

    public HitThrottler getHitThrottler() {
        return hitThrottler;
    }

    public DominoCensor getDominoCensor() {
        return dominoCensor;
    }

    public HybridConnectionTracker getHybridConnectionTracker() {
        return hybridConnectionTracker;
    }

    public PlutoFace getPlutoFace() {
        return plutoFace;
    }

    public ApplicationsFace getApplicationsFace() {
        return applicationsFace;
    }

    public TailorFace getTailorFace() {
        return tailorFace;
    }

    public TLongLongMap getLastValidTinyKeys() {
        return lastValidTinyKeys;
    }

    /**
     * Applies a partial update: each part is replaced only when the message has that field, so a
     * message with just pluto settings leaves storage, domino and code settings as they were.
     * Storage and code settings are stored here; domino and pluto settings go to their helpers.
     */
    public void settingsUpdated(final PServiceFaceSettings faceSettings) {

        if (faceSettings.hasStorageSettings()) {
            setStorageSettings(faceSettings.getStorageSettings());
        }
        if (faceSettings.hasDominoSettings()) {
            dominoCensor.updateSettings(faceSettings.getDominoSettings());
        }
        if (faceSettings.hasCodeSettings()) {
            setCodeSettings(faceSettings.getCodeSettings());
        }
        if (faceSettings.hasPlutoSettings()) {
            plutoFace.updateSettings(faceSettings.getPlutoSettings());
        }
    }

    /**
     * Reads the current volatile storage settings, so the answer changes as soon as a storage
     * update arrives; with the hosted default it is false.
     */
    public boolean isHybridStorage() {
        return storageSettings.getStorageType() == PStorageType.STORAGE_TYPE_HYBRID;
    }

    public PStorageSettings getStorageSettings() {
        return storageSettings;
    }

    /**
     * Swaps in the whole settings object and logs it with the service id, rendered through
     * StorageUtil.
     */
    private void setStorageSettings(final PStorageSettings settings) {
        this.storageSettings = settings;

        logger.info("Storage settings ({}) updated: {}", serviceId, StorageUtil.toString(settings));
    }

    public PCodeSettings getCodeSettings() {
        return codeSettings;
    }

    private void setCodeSettings(final PCodeSettings settings) {
        this.codeSettings = settings;

        logger.info("Source code settings updated, upload raw bytecode - {}/{}.",
                settings.getUploadUnsanitizedBytecode(), settings.getUnsanitizedBytecodeEnrichment());
    }


    /**
     * Returns null when the registered face has no full key or the key fails ServiceKey's
     * checksum; callers must check for null.
     */
    public static ServiceFace of(final PRegisteredFace face) {
        if (Strings.isNullOrEmpty(face.getFullKey())) {
            return null;
        }

        ServiceKey serviceKey = ServiceKey.of(face.getFullKey());
        if (serviceKey == null) {
            return null;
        }

        // The service name comes from the registration message, not from the key.
        return of(serviceKey, face.getServiceName());
    }

    /**
     * Does no checks of its own; it trusts a key that ServiceKey.of has already validated.
     */
    public static ServiceFace of(final ServiceKey serviceKey, final String serviceName) {
        return new ServiceFace(serviceKey.getServiceId(), serviceName, serviceKey.getServicePassword(),
                serviceKey.getPrivateKey(), serviceKey.getFullKey());
    }

    /**
     * Only the storage type is set; every other storage field keeps the protobuf default.
     */
    private static PStorageSettings getDefaultStorageSettings() {
        return PStorageSettings.newBuilder()
                .setStorageType(PStorageType.STORAGE_TYPE_HOSTED)
                .build();
    }

    private static PCodeSettings getDefaultCodeSettings() {
        return PCodeSettings.newBuilder()
                .setUploadUnsanitizedBytecode(false)
                .setUnsanitizedBytecodeEnrichment(false)
                .build();
    }
}
