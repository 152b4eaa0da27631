package com.welbezo.bugtale.agent.instrument2;

import java.net.URL;

/**
 * Where a class loader finds a resource: its URL as text, or null when it has none. A null loader
 * means the system class loader.
 */
public final class NameResolver {

    private NameResolver() {
    }

    public static String resolve(String resourceName, ClassLoader loader) {
        URL url = (loader == null) ? ClassLoader.getSystemResource(resourceName) : loader.getResource(resourceName);
        return (url == null) ? null : url.toString();
    }
}
