package com.welbezo.bugtale.service.providers.zeus.resource;

/**
 * Contains util methods for resources used in Zeus.
 *
 */
public class ZeusResourceUtil {

    /**
     * Indicator for beginning of remote generated path.
     */
    private static final String HYBRID_RESOURCE_PREFIX = "@@HYB-";

    /**
     * Checks if the given path is a hybrid resource path.
     */
    public static boolean isHybridPath(String path) {
        // Null-safe: a null path is not hybrid.
        return path != null && path.startsWith(HYBRID_RESOURCE_PREFIX);
    }

    /**
     * Returns given hybrid resource path stripped of hybrid path start identifier.
     */
    public static String stripHybridPath(String hybridPath) {
        // Expects the prefix to be present, e.g. "@@HYB-x" becomes "x"; check with isHybridPath
        // first.
        return hybridPath.substring(HYBRID_RESOURCE_PREFIX.length());
    }
}
