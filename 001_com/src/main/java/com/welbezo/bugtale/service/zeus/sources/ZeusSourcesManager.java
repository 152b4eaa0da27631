/*
 * Hands out one ZeusSources per collector id, created on first use with the file sourcesDir/id and
 * cached for reuse. Ids that are missing or not a plain file name get one shared do-nothing
 * instance.
 */
package com.welbezo.bugtale.service.zeus.sources;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusSourcesManager {
    private static final Logger logger = LoggerFactory.getLogger(ZeusSourcesManager.class);
    
    private final File sourcesDir;
    private final ConcurrentMap<String, ZeusSources> sources;
    private final ZeusSources emptySources;

    public ZeusSourcesManager(File sourcesDir) {
        this.sourcesDir = sourcesDir;
        this.sources = new ConcurrentHashMap<>();
        this.emptySources = new ZeusEmptySources();
    }
    
    public ZeusSources get(String collectorId) {
        if(Strings.isNullOrEmpty(collectorId)) {
            logger.info("Returning empty zeus sources, no collector id.");
            return emptySources;
        }
        
        if(!isSingleFileName(collectorId)) {
            logger.warn("Returning empty zeus sources, invalid collector id {}.", collectorId);
            return emptySources;
        }
        
        ZeusSources result = sources.get(collectorId);
        if(result == null) {
            // The second lookup under the lock keeps two threads from creating two stores for the
            // same id. The lock is class-wide, so it serializes creation across all managers.
            synchronized(ZeusSourcesManager.class) {
                result = sources.get(collectorId);
                if(result == null) {
                    result = new ZeusSqlSources(new File(sourcesDir, collectorId));
                    sources.put(collectorId, result);
                    logger.info("Created new zeus sources for collector id {}.", collectorId);
                }
            }
        }
        return result;
    }
    
    public Collection<ZeusSources> getSources() {
        // A live view of the map's values, so stores added later also appear in it.
        return sources.values();
    }
    
    private static boolean isSingleFileName(String name) {
        // Rejects . and .., any slash or backslash, and any name that File reduces to a different
        // last part. The id then names one entry directly inside sourcesDir. Example: abc passes,
        // while ../x and a/b fail.
        return !".".equals(name) && !"..".equals(name) &&
            name.indexOf('/') < 0 && name.indexOf('\\') < 0 &&
            name.equals(new File(name).getName());
    }
}
