/*
 * Indexes module entities on disk by checksum and by entity ID (JID), and builds the index once
 * from the entities folder when create is called. An entity's contents are loaded from its file on
 * first access and kept in memory. A Guava cache bounded at 1000 records tracks recently accessed
 * entries, and when it evicts a record, that record's entity is unloaded so a later access reads
 * the file again. addNewEntity registers a new entity in the index and writes it to disk. The two
 * index maps are guarded by one mutex.
 */
package com.welbezo.bugtale.service.manager.classpath;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.entity.ClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.entity.ClasspathEntityFileUtils;
import com.welbezo.bugtale.service.manager.classpath.entity.EntityFactory;
import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.messages.ServiceProto;

import gnu.trove.set.TLongSet;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathEntitiesMap {

    private static final Logger logger = LoggerFactory.getLogger(ClasspathEntitiesMap.class);

    /**
     * Upper bound on how many entity records stay loaded at once. Guava may evict before this size
     * is actually reached.
     */
    private static final long LOADED_ENTITIES_SIZE = 1000;

    public static ClasspathEntitiesMap create() {
        return new ClasspathEntitiesMap(buildIndex());
    }

    private final EntitiesIndex index;

    /**
     * Used only for its key eviction, and every value is true. EntityFile does not override
     * equals, so records are keyed by instance identity.
     */
    private final Cache<EntityFile, Boolean> loadedEntities = CacheBuilder.newBuilder()
            .maximumSize(LOADED_ENTITIES_SIZE)
            .removalListener(createUncacheHandler()).build();

    // Construction
    private ClasspathEntitiesMap(EntitiesIndex index) {
        this.index = index;
    }

    // Getters
    public ClasspathEntity getEntityByChecksum(String checksum, boolean mustExist) {
        final EntityFile entityFile = index.getByChecksum(checksum);
        if (entityFile == null) {
            if (mustExist) {
                logger.error("Module entity not found (checksum: {}).", checksum);
            }
            return null;
        }

        return getEntityByFile(entityFile);
    }

    public ClasspathEntity getEntityByJid(String jarId, boolean mustExist) {
        final EntityFile entityFile = index.getByJarId(jarId);
        if (entityFile == null) {
            if (mustExist) {
                logger.error("Module entity not found (entity ID: {}).", jarId);
            }
            return null;
        }

        return getEntityByFile(entityFile);
    }

    /**
     * Resolves the file path from the index without loading the entity.
     */
    public File getEntityFile(String checksum) {
        final EntityFile entityFile = index.getByChecksum(checksum);
        if (entityFile == null) {
            return null;
        }
        return entityFile.getFile();
    }

    // Mutation
    public boolean addNewEntity(MutableClasspathEntity entity) {
        final ClasspathEntity immutableEntity = entity.toImmutableEntity();
        final EntityFile entityFile = index.updateIndex(immutableEntity);
        return entityFile.save(entity.getMinimizedLogicalEntries(), entity.getJarPackages());
    }

    // Internals
    private ClasspathEntity getEntityByFile(EntityFile entityFile) {
        ClasspathEntity entity = entityFile.getEntity();

        while (entity == null) {
            // Check entity file existence
            final File file = entityFile.getFile();
            if (file == null || !file.canRead()) {
                return null;
            }

            // Load entity from file
            if (!entityFile.load()) {
                logger.error("Error loading module entity: {}.", entityFile);
                return null;
            }

            // Loaded
            entity = entityFile.getEntity();
        }

        // Notify entity get
        validatePoolSize(entityFile);
        return entity;
    }

    /**
     * get inserts the record if it is absent, and otherwise counts it as an access. An insertion
     * past the size limit triggers the removal listener for an evicted record. The loader only
     * returns true, so ExecutionException is not expected.
     */
    private void validatePoolSize(EntityFile lastLoadedEntity) {
        try {
            loadedEntities.get(lastLoadedEntity, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return true;
                }
            });
        } catch (ExecutionException e) {
            // Will never occur
        }
    }

    /**
     * Unloads the entity of each record that leaves the cache, which keeps roughly
     * LOADED_ENTITIES_SIZE entities in memory.
     */
    private RemovalListener<EntityFile, Boolean> createUncacheHandler() {
        return new RemovalListener<EntityFile, Boolean>() {
            @Override
            public void onRemoval(RemovalNotification<EntityFile, Boolean> notification) {
                final EntityFile entityFile = notification.getKey();
                if (entityFile != null) {
                    entityFile.unload();
                }
            }
        };
    }

    /**
     * Scans the entities folder and keeps only readable files that end in ".proto.data" and whose
     * name starts with J. For example, J42.proto.data gives JID J42. The checksum is read from
     * each file's lite proto, and files that fail to read are logged and skipped. If two files
     * share a checksum, the one listed later replaces the earlier one in the checksum map.
     */
    private static EntitiesIndex buildIndex() {
        final Map<String, EntityFile> checksums = Maps.newHashMap();
        final Map<String, EntityFile> jarIds = Maps.newHashMap();
        final char jarPrefix = "J".charAt(0);

        // Get entity JIDs
        final File entitiesFolder = ClasspathsManager.getEntitiesFolder();
        for (File entityFile : entitiesFolder.listFiles()) {
            // Check readability
            if (!entityFile.canRead()) {
                continue;
            }

            // Check module entity data file extension
            final String fileName = entityFile.getName();
            if (!fileName.endsWith(".proto.data")) {
                continue;
            }

            // Parse JID
            final String jarId = fileName.substring(0,
                    fileName.length() - ".proto.data".length());

            // Validate JID prefix
            if (jarId.charAt(0) != jarPrefix) {
                continue;
            }

            // Parse module entity lite
            ServiceProto.PClasspathEntityLite entityProto;
            try {
                entityProto = ClasspathEntityFileUtils.readEntityLiteProto(jarId);
                if (entityProto == null) {
                    throw new IllegalStateException("Unable to read module entity " + jarId);
                }
            } catch (Exception e) {
                logger.error("Error reading module entity {}, skipped!", jarId, e);
                continue;
            }

            // Add to mappings
            final String checksum = entityProto.getChecksumHex();
            final EntityFile entity = new EntityFile(checksum, jarId);
            checksums.put(checksum, entity);
            jarIds.put(jarId, entity);
        }

        return new EntitiesIndex(checksums, jarIds);
    }

    /**
     * Two lookup maps that share the same EntityFile instances. Every read and write on them is
     * synchronized on indexMutex.
     */
    private static class EntitiesIndex {

        private final Map<String, EntityFile> checksums;
        private final Map<String, EntityFile> jarIds;
        private final Object indexMutex = new Object();

        public EntitiesIndex(Map<String, EntityFile> checksums, Map<String, EntityFile> jarIds) {
            this.checksums = checksums;
            this.jarIds = jarIds;
        }

        public EntityFile getByChecksum(String checksum) {
            synchronized (indexMutex) {
                return checksums.get(checksum);
            }
        }

        public EntityFile getByJarId(String jarId) {
            synchronized (indexMutex) {
                return jarIds.get(jarId);
            }
        }

        /**
         * The first entry wins for each key. For example, a known checksum with a new ID leaves
         * the checksum mapping unchanged and maps only the new ID to the returned entry.
         */
        public EntityFile updateIndex(ClasspathEntity entity) {
            synchronized (indexMutex) {
                final EntityFile newEntry = new EntityFile(entity);
                if (!checksums.containsKey(entity.getChecksumHex())) {
                    checksums.put(entity.getChecksumHex(), newEntry);
                }
                if (!jarIds.containsKey(entity.getId())) {
                    jarIds.put(entity.getId(), newEntry);
                }

                return newEntry;
            }
        }
    }

    /**
     * A record for one entity, with its file path derived from the JID. The entity field is null
     * until load succeeds, and becomes null again after unload.
     */
    private static class EntityFile {

        private final String checksum;
        private final String jarId;
        private ClasspathEntity entity;

        public EntityFile(String checksum, String jarId) {
            this.checksum = checksum;
            this.jarId = jarId;
            this.entity = null;
        }

        public EntityFile(ClasspathEntity entity) {
            this.checksum = entity.getChecksumHex();
            this.jarId = entity.getId();
            this.entity = entity;
        }

        public ClasspathEntity getEntity() {
            return entity;
        }

        public File getFile() {
            return ClasspathEntityFileUtils.getFile(jarId);
        }

        /**
         * Replaces the in-memory entity with one built from the full proto. It returns false,
         * leaving the record unloaded, if the proto cannot be read.
         */
        public boolean load() {
            // Read entity
            final ServiceProto.PClasspathEntity entityProto = ClasspathEntityFileUtils.readEntityProto(jarId);
            if (entityProto == null) {
                return false;
            }

            // Build
            this.entity = EntityFactory.buildClasspathEntity(entityProto);
            return true;
        }

        public void unload() {
            this.entity = null;
        }

        public boolean loaded() {
            return entity != null;
        }

        /**
         * An unloaded record has nothing to write, so it reports success without touching the
         * file.
         */
        public boolean save(MinimizedLogicalEntries minimizedLogicalEntries, TLongSet packages) {
            if (!loaded()) {
                return true;
            }

            return ClasspathEntityFileUtils.save(entity, minimizedLogicalEntries, packages);
        }

        @Override
        public String toString() {
            return jarId + "#" + checksum;
        }
    }
}
