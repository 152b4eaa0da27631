/*
 * Holds one module group, made of a key, a checksum and a map from Zeus ring ID to entity
 * checksum, and stores it as a compressed protobuf file in the classpath folder. The ring map is
 * built only from checksums that the shared entities map resolves to ZEUS entities. A group comes
 * either from createNewClasspath, using an update response, or from loadExistingClasspath, which
 * reads the file that save writes. Class lookups go in three steps: ZeusManager maps the agent
 * PID, loader index and class hash to a ring ID, this group's map gives a checksum, and the
 * entities map gives the entity.
 */
package com.welbezo.bugtale.service.manager.classpath;

import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponse;
import com.welbezo.bugtale.service.manager.classpath.entity.ClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.entity.ZeusEntity;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.util.zip.CompressionUtils;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathData {

    private static final Logger logger = LoggerFactory.getLogger(ClasspathData.class);

    public static ClasspathData createNewClasspath(UpdateClasspathResponse ucpResponse,
                                                   Map<String, MutableClasspathEntity> mutableEntities) {
        final String classpathChecksum = ucpResponse.getClasspathChecksum();
        // A response without a checksum creates no group, so callers must handle a null result.
        if (classpathChecksum == null) {
            return null;
        }

        final String classpathKey = ucpResponse.classpathKey();
        // Only the keys of the mutable entities are used, as entity checksums; the map values are
        // ignored.
        final Set<String> entities = mutableEntities.keySet();
        final ClasspathData classpathData = new ClasspathData(classpathKey, classpathChecksum, entities);
        logger.info("Created new module group: {}", classpathData.getClasspathKey());
        return classpathData;
    }

    public static ClasspathData loadExistingClasspath(String classpathKey) throws IOException {
        final File classpathFile = new File(toClasspathFilePath(classpathKey));

        // A missing or unreadable file gives null instead of an exception, but failures while
        // reading, decompressing or parsing still propagate.
        if (!classpathFile.canRead()) {
            return null;
        }

        // Read file, decompress and de-serialize
        final byte[] classpathDataCompressed = FileUtils.readFileToByteArray(classpathFile);
        final byte[] classpathDataBytes = CompressionUtils.decompress(classpathDataCompressed);
        final ServiceProto.PClasspathData proto = ServiceProto.PClasspathData.parseFrom(classpathDataBytes);
        // Each successful load updates the file's last-modified time.
        FileUtils.touch(classpathFile);

        final ClasspathData classpathData = fromProto(proto);
        if (classpathData == null) {
            logger.warn("Error loading module group {} data from disk ({}).", classpathKey, classpathFile);
            return null;
        }

        logger.info("Loaded module group {} data from disk ({}).", classpathData.getClasspathKey(), classpathFile);
        return classpathData;
    }

    private static String toClasspathFilePath(String classpathKey) {
        final String folderPath = ClasspathsManager.getClasspathFolder().getPath();
        // For example, key "k1" maps to "<classpath folder>/k1.proto.data", which is the same path
        // used by save and getFilePath.
        final String fileName = classpathKey + ".proto.data";
        return folderPath + File.separator + fileName;
    }

    // Fields
    private final String classpathKey;
    private final String classpathChecksum;
    /**
     * Keyed by ring ID, so a ring holds one checksum at most. If two ZEUS entities report the same
     * ring ID, the one seen later replaces the earlier one, and the earlier one is then absent
     * from lookups, getEntityChecksums and saved data.
     */
    private final TLongObjectMap<String> ringToChecksumMap;

    // Construction
    private ClasspathData(String classpathKey, String classpathChecksum, Set<String> entities) {
        this.classpathKey = classpathKey;
        this.classpathChecksum = classpathChecksum;
        ringToChecksumMap = buildRingToChecksumMap(entities);
    }

    private TLongObjectMap<String> buildRingToChecksumMap(Set<String> entities) {
        final ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        // Initial capacity of 10 and load factor of 0.5.
        final TLongObjectMap<String> result = new TLongObjectHashMap<String>(10, 0.5f);
        for (String checksum : entities) {
            final ClasspathEntity entity = entitiesMap.getEntityByChecksum(checksum, true);
            // Checksums that don't resolve, or that resolve to non-ZEUS entities, are dropped
            // here, so save never writes them and a reload never brings them back.
            if (entity == null || entity.getType() != ServiceProto.PEntityType.ZEUS) {
                continue;
            }
            final ZeusEntity zeusEntity = (ZeusEntity) entity;
            result.put(zeusEntity.getRingId(), checksum);
        }
        return result;
    }

    // Getters
    public String getClasspathKey() {
        return classpathKey;
    }

    public Collection<String> getEntityChecksums() {
        // Read-only view of the checksums in the ring map, not a copy.
        return Collections.unmodifiableCollection(ringToChecksumMap.valueCollection());
    }

    public String getFilePath() {
        return toClasspathFilePath(classpathKey);
    }

    /**
     * Resolves each stored checksum again through the entities map. Checksums that don't resolve
     * are skipped, and equal IDs collapse into one entry in the set.
     */
    public Set<String> getJarIds() {
        final ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        final Set<String> result = Sets.newHashSet();
        for (String checksum : ringToChecksumMap.valueCollection()) {
            final ClasspathEntity entity = entitiesMap.getEntityByChecksum(checksum, true);
            if (entity != null) {
                result.add(entity.getId());
            }
        }
        return result;
    }


    public String getJarId(AgentPid agentPid, long loaderIndex, long classHash, boolean mustExist) {
        // mustExist is inverted into the silent flag. When the entity is required, lookup failures
        // are logged and then cause an exception; when it is optional, they stay quiet and return
        // null.
        final ClasspathEntity entity = getJarEntity(agentPid, loaderIndex, classHash, !mustExist);
        if (entity == null) {
            if (mustExist) {
                throw new IllegalStateException(classpathKey + ": Could not find JID for: "
                        + agentPid + "/" + loaderIndex + "/" + classHash);
            }
            return null;
        }

        return entity.getId();
    }

    public String getDemolishedChecksum(AgentPid agentPid, long loaderIndex, long classHash) {
        return ZeusManager.getInstance().getDemolishedChecksum(agentPid, loaderIndex, classHash);
    }

    public ClasspathEntity getJarEntity(AgentPid agentPid, long loaderIndex, long classHash, boolean silent) {
        // Get the ring ID mapped to the given agent and class
        final Long ringId = ZeusManager.getInstance().getRingId(agentPid, loaderIndex, classHash, silent);
        // ZeusManager has no ring for this agent, loader and class, so there is nothing to look up
        // in this group.
        if (ringId == null) {
            return null;
        }

        // Get the entity ID from the ring ID
        final String entityChecksum = ringToChecksumMap.get(ringId);
        // The ring is known to ZeusManager but no entity of this group maps to it.
        if (entityChecksum == null) {
            if (!silent) {
                logger.error("Module group {}: Error loading entity. No entity ID found for CH {}/LI {} RI {} (agent PID: {}).",
                        classpathKey, classHash, loaderIndex, ringId, agentPid);
            }
            return null;
        }

        // Fetch the module entity
        final ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        // This can still be null if the checksum is no longer in the entities map.
        final ClasspathEntity entity = entitiesMap.getEntityByChecksum(entityChecksum, true);
        return entity;
    }


    /**
     * Checks each stored entity in order, first that it exists, then that it has an ID, then that
     * its file is readable, and stops with false at the first failure. A group with no entities
     * passes.
     */
    public boolean validateEntities() {
        final ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        for (String checksum : ringToChecksumMap.valueCollection()) {
            // Check existence in entities map
            final ClasspathEntity entity = entitiesMap.getEntityByChecksum(checksum, false);
            if (entity == null) {
                logger.info("Module group {} invalidated. Reason: Entity {} not found.", getClasspathKey(), checksum);
                return false;
            }

            // Check entity ID
            final String jarId = entity.getId();
            if (jarId == null) {
                logger.info("Module group {} invalidated. Reason: Entity ID of {} is missing.", getClasspathKey(), checksum);
                return false;
            }

            // Check entity file
            final File entityFile = entitiesMap.getEntityFile(checksum);
            if (entityFile == null || !entityFile.canRead()) {
                logger.info("Module group {} invalidated. Reason: Entity file of {}#{} not found/not readable ({}).",
                        getClasspathKey(), checksum, jarId, entityFile);
                return false;
            }
        }

        // Validations OK
        return true;
    }

    private static ClasspathData fromProto(ServiceProto.PClasspathData proto) {
        final String classpathKey = proto.getClasspathKey();
        final String classpathChecksum = proto.getClasspathChecksum();
        // The set drops duplicate checksums. The constructor then rebuilds the ring map against
        // the current entities map, so any entity that no longer resolves to ZEUS is lost on load.
        final Set<String> entities = Sets.newHashSet(proto.getEntitiesChecksumsList());

        return new ClasspathData(classpathKey, classpathChecksum, entities);
    }

    private ServiceProto.PClasspathData toProto() {
        final ServiceProto.PClasspathData.Builder builder = ServiceProto.PClasspathData.newBuilder();
        builder.setClasspathKey(classpathKey);
        builder.setClasspathChecksum(classpathChecksum);
        // Only checksums are written; ring IDs are not stored and are derived again from the
        // entities when the group is loaded.
        builder.addAllEntitiesChecksums(ringToChecksumMap.valueCollection());
        return builder.build();
    }

    // Persistence
    public void save() throws IOException {
        // Convert to PClasspathData, serialize and compress
        final ServiceProto.PClasspathData pdata = toProto();
        final byte[] pdataBytes = pdata.toByteArray();
        final byte[] pdataBytesCompressed = CompressionUtils.compress(pdataBytes);

        // Save compressed bytes
        ClasspathsManager.getClasspathFolder();
        final String classpathFilePath = toClasspathFilePath(getClasspathKey());
        final File classpathFile = new File(classpathFilePath);
        // Overwrites any existing file for this key.
        FileUtils.writeByteArrayToFile(classpathFile, pdataBytesCompressed);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(classpathKey);
        sb.append(" ");
        sb.append(classpathChecksum);
        sb.append(", Entities: ");
        final ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        for (String checksum : ringToChecksumMap.valueCollection()) {
            // A checksum that no longer resolves is shown as "[null]".
            final ClasspathEntity entity = entitiesMap.getEntityByChecksum(checksum, true);
            sb.append("[");
            sb.append(entity);
            sb.append("] ");
        }
        return sb.toString();
    }
}
