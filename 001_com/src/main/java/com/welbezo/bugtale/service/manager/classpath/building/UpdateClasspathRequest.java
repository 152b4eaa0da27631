/*
 * Builds the classpath sync request for one service and sends it to the backend. create asks
 * ZeusManager for the service's barrier and its map from ring id to hex checksum. It wraps each
 * checksum in a MutableClasspathEntity, keyed by hex in a sorted map, and derives one combined
 * classpath checksum from the decoded bytes. Any failure on the way makes create return null.
 * perform first looks for a cached result under the service id and classpath checksum and
 * otherwise dispatches a PUpdateClasspathRequest through BackendInterface. It only reads the
 * cache; storing a result is left to the caller.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.ucp.ZeusUCPData;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.ServiceProto;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateClasspathRequest {

    private static final Logger logger = LoggerFactory.getLogger(UpdateClasspathRequest.class);

    private static final String STUB_MAIN_CLASS_NAME = "StubMainClass";

    /* Assembly/creation part */
    // static members
    public static UpdateClasspathRequest create(ServiceFace serviceFace, AgentProto.PSlimInternalUpdateClasspathRequest internalRequest) {
        final String serviceId = internalRequest.getServiceId();

        // A null answer means there is no storage data for this service, and the whole sync is
        // abandoned instead of sending a partial request.
        final ZeusUCPData zeusResult = ZeusManager.getInstance().prepareUCP(serviceId);

        if (zeusResult == null) {
            logger.error("Unable to get class storage data for {}, aborting module sync.", serviceId);
            return null;
        }

        final long barrier = zeusResult.getBarrier();
        final TLongObjectMap<String> entitiesChecksums = zeusResult.getEntities();

        // The TreeMap keeps entities ordered by hex checksum, so the jar checksums later sent to
        // the backend come out in that sorted order.
        final SortedMap<String, MutableClasspathEntity> entities = Maps.newTreeMap();
        final String classpathChecksumHex = addEntities(barrier, entitiesChecksums, entities);

        if (classpathChecksumHex == null) {
            logger.error("Unable to build module sync checksum, aborting module sync.");
            return null;
        }

        return new UpdateClasspathRequest(serviceFace, entities, classpathChecksumHex);
    }

    /**
     * Fills the map and returns the combined checksum, or null as soon as one hex string fails to
     * decode; entities added before the failure stay in the map, but create then discards it.
     */
    private static String addEntities(long barrier, TLongObjectMap<String> entitiesChecksums, SortedMap<String, MutableClasspathEntity> entities) {
        final ClasspathEntitiesChecksumCreator checksumCreator = new ClasspathEntitiesChecksumCreator();

        final List<byte[]> checksums = Lists.newArrayList();

        final TLongObjectIterator<String> iterator = entitiesChecksums.iterator();

        while (iterator.hasNext()) {
            iterator.advance();
            final long ringId = iterator.key();
            final String checksumHex = iterator.value();

            // NOTE: checksum is calculated on binary, not on hex
            byte[] checksumBytes;

            try {
                // decodeHex rejects an odd-length or non-hex string, for example "0a1", with an
                // exception that is caught below, and the combined checksum is built from these
                // raw bytes.
                checksumBytes = Hex.decodeHex(checksumHex.toCharArray());
            } catch (Exception e) {
                logger.error("Failed to extract checksum from entity checksum string: {} ({}: {}).",
                        checksumHex, e.getClass().getSimpleName(), e.getMessage());

                return null;
            }

            // When two ring ids share a checksum, the map keeps the entity made for the first one,
            // but the bytes are still added below for each occurrence, so the duplicate counts
            // twice toward the classpath checksum.
            MutableClasspathEntity entity = entities.get(checksumHex);

            if (entity == null) {
                entity = new MutableClasspathEntity(checksumBytes, checksumHex, ServiceProto.PEntityType.ZEUS, ringId, barrier);
                entities.put(checksumHex, entity);
            }

            // The list follows the Trove map's iteration order, not the sorted order of the entity
            // map.
            checksums.add(checksumBytes);
        }

        return checksumCreator.createClasspathChecksum(checksums);
    }

    // fields
    private final ServiceFace serviceFace;
    private final SortedMap<String, MutableClasspathEntity> entities;
    private final String classpathChecksumHex;

    // implementation
    private UpdateClasspathRequest(ServiceFace inServiceFace, SortedMap<String, MutableClasspathEntity> entityChecksumLocation,
            String inClasspathChecksumHex) {

        serviceFace = inServiceFace;
        // Only the map is read-only; the entities inside stay mutable, and
        // UpdateClasspathResponse.fillEntityJarIds sets their jar ids through this view.
        entities = Collections.unmodifiableSortedMap(entityChecksumLocation);

        classpathChecksumHex = inClasspathChecksumHex;
    }

    /* Perform part */
    // getters
    public ServiceFace getServiceFace() {
        return serviceFace;
    }

    public String getClasspathChecksumHex() {
        return classpathChecksumHex;
    }

    public SortedMap<String, MutableClasspathEntity> getEntities() {
        return entities;
    }

    // execution
    public ServiceProto.PUpdateClasspathResult perform(UpdateClasspathResponseCache cache) {
        // try to get something from cache
        final ServiceProto.PUpdateClasspathResult cachedResult = cache.get(serviceFace.getServiceId(), classpathChecksumHex);

        // Results reach the cache only through its put, which merges every jar into the ready
        // list, so a cached hit always logs zero for new and env-new.
        if (cachedResult != null) {
            logger.info("Returning cached module sync result for {} ({}): {} [New: {}; Env-new: {}; Known: {}].",
                    serviceFace.getServiceId(), classpathChecksumHex, cachedResult.getClasspath().getKey(),
                    cachedResult.getNewJarsCount(), cachedResult.getServiceNewJarsCount(), cachedResult.getReadyJarsCount());

            return cachedResult;
        }

        // The key set sends each distinct hex checksum once, in sorted order.
        return dispatch(classpathChecksumHex, entities.keySet());
    }

    private ServiceProto.PUpdateClasspathResult dispatch(String classpathChecksum, Collection<String> entitiesChecksum) {
        // The main class name is the fixed stub constant, and the storage type comes from the
        // service's storage settings.
        final ServiceProto.PUpdateClasspathRequest request = ServiceProto.PUpdateClasspathRequest.newBuilder()
                .setServiceId(serviceFace.getServiceId())
                .addAllJarsChecksums(entitiesChecksum)
                .setClasspathChecksum(classpathChecksum)
                .setMainClassName(STUB_MAIN_CLASS_NAME)
                .setStorageType(serviceFace.getStorageSettings().getStorageType())
                .build();

        try {
            final ServiceProto.PUpdateClasspathResult result = BackendInterface.get().updateClasspath(request);

            // A null result and a thrown exception both end as null after logging, so the caller
            // cannot tell them apart.
            if (result != null) {
                return result;
            }

            // error; gracefully ignore
            logger.error("Error performing module sync for {}/{} (no result from backend).", serviceFace.getServiceId(), classpathChecksumHex);

            return null;
        } catch (Exception e) {
            // SLF4J treats a trailing Throwable with no matching placeholder as the exception to
            // log, so the stack trace is kept.
            logger.error("Error performing module sync for {}/{}.", serviceFace.getServiceId(), classpathChecksumHex, e);

            return null;
        }
    }

}
