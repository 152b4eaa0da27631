/*
 * Sink that collectors hand files to, each under a key and resource type.
 */
package com.welbezo.common.jar.collector;

import com.welbezo.common.messages.ServiceProto;

import java.io.File;

public interface JarDataPersistence {
 
    public void addEntity(String key, File entityFile, ServiceProto.PResourceUrlType resourceType);
    
}
