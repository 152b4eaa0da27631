/*
 * Do-nothing ZeusSources that ZeusSourcesManager returns when there is no valid collector id. Each
 * operation only logs a warning and returns a neutral value: null batches and ids, false from
 * addSource, an empty set, or fixed stats text.
 */
package com.welbezo.bugtale.service.zeus.sources;

import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusEmptySources extends ZeusSources {
    private static final Logger logger = LoggerFactory.getLogger(ZeusEmptySources.class);
    
    @Override
    public ZeuSqliteBatch createLocationBatch() {
        logger.warn("Zeus empty sources access to create location batch.");
        // Callers get null instead of a batch, so they must check it before use.
        return null;
    }

    @Override
    public ZeuSqliteBatch createClassesBatch() {
        logger.warn("Zeus empty sources access to create classes batch.");
        return null;
    }

    @Override
    public Long addLocation(ZeuSqliteBatch batch, String location, boolean isSourceLocation) {
        logger.warn("Zeus empty sources access to add location.");
        // Null here means no location id was assigned.
        return null;
    }

    @Override
    public Long addLocations(Set<String> locations, boolean isSourceLocation) {
        logger.warn("Zeus empty sources access to add locations.");
        return null;
    }
    
    @Override
    public boolean addSource(
        ZeuSqliteBatch batch, long checksumHash, Long locationId,
        boolean isClassLocation
    ) {
        logger.warn("Zeus empty sources access to add source.");
        // False signals that the source was not stored.
        return false;
    }

    @Override
    public Set<String> getSources(long checksumHash, boolean isClassLocations) {
        logger.warn("Zeus empty sources access to get sources.");
        // Returns a new mutable empty set on each call, never null.
        return Sets.newHashSet();
    }

    @Override
    public String singleLineLocationsStats() {
        logger.warn("Zeus empty sources access to locations stats.");
        return "Empty sources locations stats";
    }

    @Override
    public String singleLineClassesStats() {
        logger.warn("Zeus empty sources access to classes stats.");
        return "Empty sources classes stats";
    }
}
