/*
 * Uploads a batch of entities in two phases. First it asks the backend for upload URLs for all of
 * them in a single request and stores each URL on the matching entity. Then it puts each file to
 * its URL through IOManager. The story is notified with uploadStarted, urlsRetrieved, uploadFile
 * for each attempted entity, and uploadFinished. Map keys must equal each entity's toKey, because
 * backend replies are matched by that key.
 */
package com.welbezo.bugtale.service.persistence;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceServletProto;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePersistenceManager {
    private static volatile RemotePersistenceManager instance;

    /**
     * Lazy singleton using double-checked locking; volatile lets threads that skip the lock still
     * see a fully constructed instance.
     */
    public static RemotePersistenceManager getInstance() {
        if (instance == null) {
            synchronized (RemotePersistenceManager.class) {
                if (instance == null) {
                    instance = new RemotePersistenceManager();
                }
            }
        }
        return instance;
    }

    private RemotePersistenceManager() {}

    protected final Logger logger = LoggerFactory.getLogger(RemotePersistenceManager.class);

    /**
     * Returns the keys of entities that uploaded. An exception in either phase is logged and
     * yields an empty set, even if some files had already been uploaded.
     */
    public Set<String> uploadEntities(Map<String, RemotePersistenceEntity> entities,
                                      RemotePersistenceStory story) {
        // An empty map returns before any story callback or backend call.
        if (entities.isEmpty()) {
            return Collections.emptySet();
        }
        // A null story is replaced with the shared no-op one, so the callbacks below need no null
        // checks.
        RemotePersistenceStory validStory = MoreObjects.firstNonNull(story, RemotePersistenceStory.nopInstance);
        validStory.uploadStarted(entities);
        try {
            // 1. Retrieve entities URLs from backend.
            retrieveEntitiesUrls(entities);
            validStory.urlsRetrieved(entities);
            // 2. Upload the files.
            return doUploadEntities(entities, validStory);
        } catch (Exception e) {
            logger.error("Error uploading modules to remote storage.", e);
        } finally {
            // Runs on both success and exception, so the story always receives uploadFinished once
            // uploadStarted has been called.
            validStory.uploadFinished(entities);
        }
        return Collections.emptySet();
    }

    /**
     * Reply entries missing a name, type or URL are logged and skipped, entries with no matching
     * key are ignored, and entities the reply omits keep a null URL.
     */
    private void retrieveEntitiesUrls(Map<String, RemotePersistenceEntity> entities) {
        ServiceServletProto.PGetResourceUrlRequest.Builder request =
                ServiceServletProto.PGetResourceUrlRequest.newBuilder()
                        .setServiceId(ServiceManager.getInstance().getMainServiceId());
        for (RemotePersistenceEntity entity : entities.values()) {
            ServiceServletProto.PResourceUrl.Builder resource = ServiceServletProto.PResourceUrl.newBuilder();
            resource.setName(entity.getName());
            resource.setType(entity.getType());
            request.addResources(resource);
        }

        ServiceServletProto.PGetResourceUrlResponse result =
                BackendInterface.get().getResourceUrls(request.build());
        for (ServiceServletProto.PResourceUrl urlResource : result.getResourcesList()) {
            if (!urlResource.hasName() ||
                    !urlResource.hasType() ||
                    !urlResource.hasUrl()) {
                logger.error("Missing mandatory field for module entity upload URL: {}#{}:{}",
                        urlResource.getName(), urlResource.getType(), urlResource.getUrl());
                continue;
            }
            String entryKey = RemotePersistenceEntity.buildEntityKey(urlResource.getName(), urlResource.getType());
            RemotePersistenceEntity entity = entities.get(entryKey);
            if (entity == null) {
                continue;
            }
            entity.setUrl(urlResource.getUrl());
        }
    }

    private Set<String> doUploadEntities(Map<String, RemotePersistenceEntity> entities,
                                         RemotePersistenceStory story) {
        Set<String> succeedEntities = Sets.newHashSet();
        for (RemotePersistenceEntity entity : entities.values()) {
            String url = entity.getUrl();
            File file = entity.getLocalFile();
            if (url == null || file == null) {
                // Won't be able to upload an entity without an url or a file.
                continue;
            }

            // The story is told before the attempt, so it is also notified for files whose upload
            // then fails.
            story.uploadFile(entity);
            if (!IOManager.putBytesSafe(url, file)) {
                logger.error("Unknown error uploading {}.", file);
            } else {
                succeedEntities.add(entity.toKey());
            }
        }
        return succeedEntities;
    }

}
