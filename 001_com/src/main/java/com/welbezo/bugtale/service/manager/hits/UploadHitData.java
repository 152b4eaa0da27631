/*
 * Wraps one service's batch of hit requests, its storage data and an optional map from a location
 * string to a set of class hashes, and converts them to and from the PUploadHitData message.
 * toProto stamps the service id, lets StorageHitHandler copy storage fields into the message, then
 * attaches the batch and one entry per location. fromProto reverses this after resolving the
 * service's face through ServiceManager. The batch builder is held, not copied, so updateHitDataId
 * and callers of the getter change the same builder that toProto later serializes.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.storage.data.HitBatchStorageData;
import com.welbezo.bugtale.service.storage.handler.StorageHitHandler;
import com.welbezo.common.messages.ServiceProto;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadHitData {
    protected static final Logger logger = LoggerFactory.getLogger(UploadHitData.class);

    private final ServiceFace serviceFace;
    private final ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder;
    private final HitBatchStorageData hitBatchStorageData;
    /**
     * Null when no participating classes were given; toProto then writes no participating-class
     * entries.
     */
    private final Map<String, TLongSet> participatingClasses;

    public UploadHitData(final ServiceFace serviceFace, final ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                         final HitBatchStorageData hitBatchStorageData) {
        // Leaves the participating-class map null, which is also what fromProto uses when the
        // message has no entries, so an empty map and a null map round-trip the same way.
        this(serviceFace, addHitBatchBuilder, hitBatchStorageData, null);
    }

    public UploadHitData(final ServiceFace serviceFace, final ServiceProto.PAddHitRequestBatch.Builder addHitBatchBuilder,
                         final HitBatchStorageData hitBatchStorageData, final Map<String, TLongSet> participatingClasses) {
        this.serviceFace = serviceFace;
        this.addHitBatchBuilder = addHitBatchBuilder;
        this.hitBatchStorageData = hitBatchStorageData;
        this.participatingClasses = participatingClasses;
    }

    public ServiceProto.PAddHitRequestBatch.Builder getAddHitBatchBuilder() {
        return addHitBatchBuilder;
    }

    public HitBatchStorageData getHitBatchStorageData() {
        return hitBatchStorageData;
    }

    public Map<String, TLongSet> getParticipatingClasses() {
        return participatingClasses;
    }

    /**
     * Delegates to a new StorageHitHandler for this service, which works on the shared batch
     * builder and storage data; its boolean result is returned unchanged.
     */
    public boolean updateHitDataId() {
        return StorageHitHandler.create(serviceFace).fillAddHitRequestBatchWithActualHitDataId(addHitBatchBuilder, hitBatchStorageData);
    }

    public ServiceProto.PUploadHitData toProto() {
        final ServiceProto.PUploadHitData.Builder uploadHitDataBuilder = ServiceProto.PUploadHitData
                .newBuilder()
                .setServiceId(serviceFace.getServiceId());
        // Storage fields are filled before the batch is attached, so whatever the handler writes
        // into either builder is in place when setAddHitRequest builds the batch from its builder.
        StorageHitHandler.create(serviceFace).fillUploadHitDataWithStorageData(uploadHitDataBuilder,
                addHitBatchBuilder, hitBatchStorageData);
        uploadHitDataBuilder.setAddHitRequest(addHitBatchBuilder);

        if (participatingClasses != null) {
            for (final Map.Entry<String, TLongSet> entry : participatingClasses.entrySet()) {
                final ServiceProto.PUploadHitParticipatingClasses.Builder participatingClassesBuilder =
                        ServiceProto.PUploadHitParticipatingClasses.newBuilder();
                participatingClassesBuilder.setLocation(entry.getKey());
                // Each hash in the set becomes one class-hash entry; the Trove set has no defined
                // iteration order, so neither does the message.
                for (TLongIterator iter = entry.getValue().iterator(); iter.hasNext(); ) {
                    participatingClassesBuilder.addClassHashes(iter.next());
                }
                uploadHitDataBuilder.addParticipatingClasses(participatingClassesBuilder);
            }
        }

        return uploadHitDataBuilder.build();
    }

    public static UploadHitData fromProto(final ServiceProto.PUploadHitData uploadHitDataProto) {
        final String serviceId = uploadHitDataProto.getServiceId();
        // withFace calls invoke when the service id maps to a face and faceNotFound otherwise, so
        // an unknown service yields null instead of an object.
        return ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<UploadHitData>() {
            @Override
            public UploadHitData invoke(ServiceFace serviceFace) {
                // The batch is kept as a builder so later updates such as updateHitDataId can
                // modify it in place.
                final ServiceProto.PAddHitRequestBatch.Builder addHitRequestBuilder = uploadHitDataProto.getAddHitRequest().toBuilder();
                final HitBatchStorageData hitBatchStorageData = HitBatchStorageData.fromProto(uploadHitDataProto);
                final List<ServiceProto.PUploadHitParticipatingClasses> participatingClassesList =
                        uploadHitDataProto.getParticipatingClassesList();
                if (participatingClassesList.isEmpty()) {
                    return new UploadHitData(serviceFace, addHitRequestBuilder, hitBatchStorageData);
                }

                final Map<String, TLongSet> participatingClassesMap = Maps.newHashMap();
                for (ServiceProto.PUploadHitParticipatingClasses participatingClassesProto : participatingClassesList) {
                    final String location = participatingClassesProto.getLocation();
                    // Copying the repeated field into a hash set drops duplicate hashes; a
                    // location that appears twice keeps only its last entry, because put replaces
                    // the earlier set.
                    final TLongSet classHashes = new TLongHashSet(participatingClassesProto.getClassHashesList());
                    participatingClassesMap.put(location, classHashes);
                }

                return new UploadHitData(serviceFace, addHitRequestBuilder, hitBatchStorageData, participatingClassesMap);
            }

            @Override
            public UploadHitData faceNotFound() {
                UploadHitData.logger.warn("Unsupported service id {}, dropping uploaded hit data.", serviceId);
                return null;
            }
        });
    }
}
