/*
 * Receives progress callbacks from RemotePersistenceManager during an upload batch. nopInstance is
 * a shared implementation that does nothing and is used when the caller passes no story.
 */
package com.welbezo.bugtale.service.persistence;

import java.util.Map;

public interface RemotePersistenceStory {

    void uploadStarted(Map<String, RemotePersistenceEntity> entities);

    void urlsRetrieved(Map<String, RemotePersistenceEntity> entities);

    void uploadFile(RemotePersistenceEntity file);

    void uploadFinished(Map<String, RemotePersistenceEntity> entities);

    /**
     * Interface fields are implicitly public static final, so this one instance is shared by every
     * caller.
     */
    RemotePersistenceStory nopInstance = new NopRemotePersistenceStory();

    class NopRemotePersistenceStory implements RemotePersistenceStory {

        @Override
        public void uploadStarted(Map<String, RemotePersistenceEntity> entities) {

        }

        @Override
        public void urlsRetrieved(Map<String, RemotePersistenceEntity> entities) {

        }

        @Override
        public void uploadFile(RemotePersistenceEntity file) {

        }

        @Override
        public void uploadFinished(Map<String, RemotePersistenceEntity> entities) {

        }
    }
}
