/*
 * Caches backend classpath results per service and classpath checksum. Entries expire ten minutes
 * after being written, and the total weight across entries is bounded at 1000 by InternalWeigher.
 * put stores a rebuilt copy in which the new, service-new and ready jar lists are merged into the
 * ready list and deduplicated by jar key, so a cache hit reports no new jars.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.google.common.collect.Maps;
import com.welbezo.common.messages.ServiceProto;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UpdateClasspathResponseCache {

    // settings
    private static final int CONCURRENCY_LEVEL = 1;
    private static final long EXPIRATION_MINUTES = 10;
    /**
     * The bound is on the summed weights, not on the entry count: for example, a stored result
     * with 3 jars weighs 1 + 2×3 = 7, so about 142 such results fit.
     */
    private static final long MAXIMUM_WEIGHT = 1000L;

    private final Cache<String, ServiceProto.PUpdateClasspathResult> cache;

    // construction methods
    public static UpdateClasspathResponseCache create() {
        return new UpdateClasspathResponseCache();
    }

    // implementation
    private UpdateClasspathResponseCache() {
        cache = CacheBuilder.newBuilder()
                .concurrencyLevel(CONCURRENCY_LEVEL)
                .expireAfterWrite(EXPIRATION_MINUTES, TimeUnit.MINUTES)
                .maximumWeight(MAXIMUM_WEIGHT)
                .weigher(new InternalWeigher())
                .build();
    }

    // public methods
    public ServiceProto.PUpdateClasspathResult get(String serviceId, String classpathChecksumHex) {
        return cache.getIfPresent(buildCacheKey(serviceId, classpathChecksumHex));
    }

    public void put(String serviceId, String classpathChecksumHex, ServiceProto.PUpdateClasspathResult ucpResult) {
        cache.put(buildCacheKey(serviceId, classpathChecksumHex), stripJars(ucpResult));
    }

    // private methods
    private String buildCacheKey(String serviceId, String classpathChecksumHex) {
        // The "#" separator joins the two parts, for example service "s1" and checksum "ab12" give
        // "s1#ab12".
        return serviceId + "#" + classpathChecksumHex;
    }

    // merges all jars (deduplicated by key) into the ready jars list
    private static ServiceProto.PUpdateClasspathResult stripJars(ServiceProto.PUpdateClasspathResult ucpResult) {
        // Jars sharing a key collapse to one, the ready list's copy winning because it is
        // collected last; the merged list follows HashMap order, not the original list order.
        final Map<String, ServiceProto.PJar> allJars = Maps.newHashMap();

        collectJars(allJars, ucpResult.getNewJarsList());
        collectJars(allJars, ucpResult.getServiceNewJarsList());
        collectJars(allJars, ucpResult.getReadyJarsList());

        return ucpResult.toBuilder()
                .clearNewJars()
                .clearServiceNewJars()
                .clearReadyJars()
                .addAllReadyJars(allJars.values())
        .build();
    }

    private static void collectJars(Map<String, ServiceProto.PJar> allJars, Collection<ServiceProto.PJar> jarProtos) {
        for (ServiceProto.PJar jarProto : jarProtos) {
            allJars.put(jarProto.getKey(), jarProto);
        }
    }

    // internal classes
    protected static class InternalWeigher implements Weigher<String, ServiceProto.PUpdateClasspathResult> {

        @Override
        public int weigh(String classpathChecksumHex, ServiceProto.PUpdateClasspathResult ucpResult) {
            // Guava weighs the stored value, which put has already stripped, so the new and
            // service-new counts are zero and the weight is effectively 1 plus twice the number of
            // distinct jars.
            return 1
                    + 2 * ucpResult.getNewJarsCount()
                    + 2 * ucpResult.getServiceNewJarsCount()
                    + 2 * ucpResult.getReadyJarsCount();
        }

    }
}
