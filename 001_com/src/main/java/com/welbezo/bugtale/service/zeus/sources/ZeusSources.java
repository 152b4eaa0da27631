/*
 * Abstract store of locations and their links to checksum hashes. The batch methods take a
 * ZeuSqliteBatch from the create methods, and ZeusSqlSources and ZeusEmptySources extend this
 * class.
 */
package com.welbezo.bugtale.service.zeus.sources;

import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;

import java.util.Set;

public abstract class ZeusSources {
    public abstract ZeuSqliteBatch createLocationBatch();
    public abstract ZeuSqliteBatch createClassesBatch();
    
    public abstract Long addLocation(ZeuSqliteBatch batch, String location, boolean isSourceLocation);
    /**
     * Returns a single Long for the whole set.
     */
    public abstract Long addLocations(Set<String> locations, boolean isSourceLocations);
    public abstract boolean addSource(
        ZeuSqliteBatch batch, long checksumHash, Long locationId,
        boolean isClassLocations
    );
    public abstract Set<String> getSources(long checksumHash, boolean isClassLocations);

    public abstract String singleLineLocationsStats();
    public abstract String singleLineClassesStats();
}
