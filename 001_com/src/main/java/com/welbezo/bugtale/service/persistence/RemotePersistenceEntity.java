/*
 * Describes one local file to upload, with its name and resource type plus an upload URL that is
 * filled in later. buildEntityKey forms the name-type key the manager uses to match backend
 * replies to map entries. toProto and fromProto persist the entity without its URL.
 */
package com.welbezo.bugtale.service.persistence;

import com.welbezo.common.messages.ServiceProto;

import java.io.File;

public class RemotePersistenceEntity {
    private final String name;
    private final File localFile;
    private final ServiceProto.PResourceUrlType type;
    /**
     * Null until the manager copies it from the backend reply; entities still without a URL are
     * skipped at upload time.
     */
    private String url;

    public RemotePersistenceEntity(String name, File localFile, ServiceProto.PResourceUrlType type) {
        this.name = name;
        this.localFile = localFile;
        this.type = type;
        this.url = null;
    }

    public String getName() {
        return name;
    }

    public File getLocalFile() {
        return localFile;
    }

    public ServiceProto.PResourceUrlType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String toKey() {
        return buildEntityKey(name, type);
    }

    public static String buildEntityKey(String name, ServiceProto.PResourceUrlType type) {
        // Joins the name, a dash and the enum constant name, so the name core gives core- followed
        // by the type's constant.
        return name + "-" + type.toString();
    }

    /**
     * The URL is not written, so a restored entity has to obtain a new one; classified is always
     * false here.
     */
    public ServiceProto.PRemotePersistenceEntity toProto() {
        ServiceProto.PRemotePersistenceEntity.Builder result = ServiceProto.PRemotePersistenceEntity.newBuilder();
        result.setName(name);
        result.setLocalFile(localFile.getAbsolutePath());
        result.setType(type);
        result.setClassified(false);
        return result.build();
    }

    public static RemotePersistenceEntity fromProto(ServiceProto.PRemotePersistenceEntity entityProto) {
        // Returns null for classified entries, so callers must check the result.
        if (entityProto.getClassified()) {
            // Classified entities are not restored.
            return null;
        }
        return new RemotePersistenceEntity(entityProto.getName(), new File(entityProto.getLocalFile()), entityProto.getType());
    }
}
