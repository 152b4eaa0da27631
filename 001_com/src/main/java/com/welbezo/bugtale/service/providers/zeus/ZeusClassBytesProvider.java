/*
 * Serves class bytes through the ClassBytesProvider interface by delegating both lookups to the
 * resource manager taken from the ZeusManager singleton at construction.
 */
package com.welbezo.bugtale.service.providers.zeus;

import com.welbezo.bugtale.service.providers.ClassBytesProvider;
import com.welbezo.bugtale.service.zeus.ZeusManager;

public class ZeusClassBytesProvider implements ClassBytesProvider {

    private final ZeusResourceManager resourceManager;

    public ZeusClassBytesProvider() {
        this.resourceManager = ZeusManager.getInstance().getResourceManager();
    }

    @Override
    public ClassBytes getClassBytesByName(String className) {
        return resourceManager.getClassBytesByName(className);
    }

    @Override
    public byte[] getClassBytesByChecksum(String classChecksum) {
        return resourceManager.getClassBytesByChecksum(classChecksum);
    }
}
