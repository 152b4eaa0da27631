/*
 * Records, in two SQLite files under a given folder, which locations each class checksum was seen
 * at, and reads them back. The locations file keys each location text by its hash. The classes
 * file maps a checksum hash to location ids plus a flag, so getSources reads classes first and
 * then locations. Writes either run at once as a single query or are queued into a batch from
 * createLocationBatch or createClassesBatch, which the caller must flush. Reads use the two
 * long-living connections opened in the constructor, and a small bounded map remembers location
 * ids already written directly so repeated adds skip the database.
 */
package com.welbezo.bugtale.service.zeus.sources;

import com.google.common.collect.Sets;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.StringUtil;

import gnu.trove.set.TLongSet;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusSqlSources extends ZeusSources {
    private final static Logger logger = LoggerFactory.getLogger(ZeusSqlSources.class);

    /**
     * Fallback handed to fetchStringSetOrElse in getSources; it is only iterated there, never
     * modified.
     */
    private static final Set<String> EMPTY_LOCATIONS = Collections.emptySet();

    /**
     * addLocations joins a whole set into one row with this delimiter and getSources splits every
     * row on it, so locations must not contain it if they are to come back unchanged.
     */
    private static final String LOCATIONS_DELIMITER = "#";
    private static final String LOCATIONS_FILE_NAME = "locations" +".db";
    private static final String CLASSES_FILE_NAME = "classes" +".db";
    /**
     * Once the cache holds more ids than this, the map evicts entries; an evicted id is simply
     * written again, which INSERT OR REPLACE tolerates.
     */
    private static final int MAX_LOCATIONS_CACHED_CAPACITY = 100;

    private final File locationsDB;
    /**
     * The WAL file paths are only used to report file sizes in the stats strings.
     */
    private final File locationsWalDB;
    private final ZeuSqliteConnection locationsReadConn;
    private final File classesDB;
    private final File classesWalDB;
    private final ZeuSqliteConnection classesReadConn;

    /**
     * Key and value are the same id; only membership is tested, as a "written before" check in
     * addLocation.
     */
    private final ConcurrentMap<Long, Long> cachedLocationIds;

    public ZeusSqlSources(File sourcesDir) {
        sourcesDir.mkdirs();

        this.locationsDB = new File(sourcesDir, LOCATIONS_FILE_NAME);
        this.classesDB = new File(sourcesDir, CLASSES_FILE_NAME);
        this.locationsWalDB = new File(sourcesDir, LOCATIONS_FILE_NAME + ZeuSqlite.WAL_SUFFIX);
        this.classesWalDB = new File(sourcesDir, CLASSES_FILE_NAME + ZeuSqlite.WAL_SUFFIX);

        // Both read connections are opened as long-living, so ZeuSqliteConnection.singleLineStats
        // counts them as background and never lists them as hanging.
        this.locationsReadConn = ZeuSqlite.getNewConnection(this.locationsDB, true);
        this.classesReadConn = ZeuSqlite.getNewConnection(this.classesDB, true);

        this.cachedLocationIds = new ConcurrentLinkedHashMap.Builder<Long, Long>()
                .maximumWeightedCapacity(MAX_LOCATIONS_CACHED_CAPACITY).build();

        if (ZeusManager.shouldLog()) {
            logger.info("Initializing sources db at {}, Locations new? {}, Classes new? {}",
                    FileUtil.relativize(ServiceWorkFolders.ZEUS, sourcesDir.getAbsolutePath()),
                    !this.locationsDB.exists(), !this.classesDB.exists());
        }

        // A null result from unsafeExecute is treated as failure; it is only logged, and the
        // constructor still completes.
        if (ZeuSqlite.prepare(locationsDB,
                "CREATE TABLE IF NOT EXISTS locations(" +
                        "location_id INTEGER PRIMARY KEY," +
                        "location TEXT NOT NULL," +
                        "is_set INTEGER NOT NULL," +
                        "creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP" +
                        ")")
                .unsafeExecute() == null) {
            logger.error("Error creating local class storage locations table.");
        }

        // The key (checksum_hash, location_id) stores each class-location pair once;
        // is_class_location is not part of the key, so with INSERT OR IGNORE a pair keeps the flag
        // it was first written with.
        if (ZeuSqlite.prepare(classesDB,
                "CREATE TABLE IF NOT EXISTS classes(" +
                        "checksum_hash INTEGER NOT NULL," +
                        "location_id INTEGER NOT NULL," +
                        "creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP," +
                        "is_class_location INTEGER NOT NULL," +
                        "PRIMARY KEY (checksum_hash, location_id)" +
                        ")")
                .unsafeExecute() == null) {
            logger.error("Error creating local class storage classes source table.");
        }
    }

    /**
     * The batch opens and owns its own write connection and returns null if that fails. With a
     * weight limit of Long.MAX_VALUE, flushNeeded stays false for any real row count, so the
     * caller decides when to flush.
     */
    @Override
    public ZeuSqliteBatch createLocationBatch() {
        return ZeuSqliteBatch.create(locationsDB,
                "INSERT OR REPLACE INTO locations (location_id, location, is_set)" +
                        "VALUES (?, ?, ?)", Long.MAX_VALUE);
    }

    /**
     * The whole set becomes one row whose id is the hash of the joined text, so the id depends on
     * the set's iteration order. It is always written at once, never batched.
     */
    @Override
    public Long addLocations(Set<String> locations, boolean isSourceLocation) {
        String joinedLocations = StringUtil.join(LOCATIONS_DELIMITER, locations);
        return addLocation(null, joinedLocations, isSourceLocation);
    }
    /**
     * Gets the id by hashing the location text. A cached id returns immediately; with a batch the
     * row is only queued. Otherwise an immediate INSERT OR REPLACE runs, and the id is cached on
     * success. Returns null when writing or queuing fails.
     */
    @Override
    public Long addLocation(ZeuSqliteBatch batch, String location, boolean isSourceLocation) {
        long locationId = UniversalHasher.hash(location);
        // A cache hit skips the write even when a different isSourceLocation flag is passed, so
        // the stored is_set value stays as first written.
        if (cachedLocationIds.containsKey(locationId)) {
            return locationId;
        }
        if (batch != null) {
            return addLocationToBatch(batch, locationId, location, isSourceLocation);
        }

        Integer result = ZeuSqlite.prepare(locationsDB,
                "INSERT OR REPLACE INTO locations (location_id, location, is_set)" +
                        "VALUES (?, ?, ?)")
                .withLong(locationId).withString(location)
                .withInteger(isSourceLocation ? 1 : 0).execute();
        // On failure the id is not cached, so the next call for the same text tries the insert
        // again.
        if (result == null) {
            return null;
        }

        // Only direct writes fill the cache; batched ids are not cached, so they are queued again
        // on every later call.
        cachedLocationIds.put(locationId, locationId);
        return locationId;
    }
    private Long addLocationToBatch(ZeuSqliteBatch batch, Long locationId, String location, boolean isSourceLocation) {
        if (locationId == null) {
            return null;
        }
        ZeuSqlitePreparedStatement statement = batch.getStatement();
        // Indexes 1 to 3 must match the column order (location_id, location, is_set) in
        // createLocationBatch's statement.
        try {
            statement.setLong(1, locationId);
            statement.setString(2, location);
            statement.setInt(3, isSourceLocation ? 1 : 0);
            batch.addBatch();
            return locationId;
        } catch (Exception e) {
            logger.error("Error adding location to local class storage batch ({} -> {}).",
                    locationId, location, e);
            return null;
        }
    }


    /**
     * INSERT OR IGNORE keeps the existing row, including its creation_time and flag, when a
     * checksum-location pair is added again.
     */
    @Override
    public ZeuSqliteBatch createClassesBatch() {
        return ZeuSqliteBatch.create(classesDB,
                "INSERT OR IGNORE INTO classes (checksum_hash, location_id, is_class_location)" +
                        "VALUES (?, ?, ?)", Long.MAX_VALUE);
    }

    /**
     * The batch must come from createClassesBatch so the three parameter indexes match. A null
     * locationId, as addLocation returns on failure, queues nothing but still reports success.
     * Only a binding or queuing error returns false.
     */
    @Override
    public boolean addSource(ZeuSqliteBatch batch, long checksumHash, Long locationId, boolean isClassLocation) {
        if (locationId == null) {
            return true;
        }
        ZeuSqlitePreparedStatement statement = batch.getStatement();
        try {
            statement.setLong(1, checksumHash);
            statement.setLong(2, locationId);
            statement.setInt(3, isClassLocation ? 1 : 0);
            batch.addBatch();
            return true;
        } catch (Exception e) {
            logger.info("Error adding class source to local class storage batch ({} -> {}).",
                    checksumHash, locationId, e);
            return false;
        }
    }


    /**
     * Example: checksum 42 has matching rows for ids 7 and 9; id 7's row holds "a" and id 9's row
     * holds "b#c", so the result is {"a", "b", "c"}. No matching ids gives an empty set.
     */
    @Override
    public Set<String> getSources(long checksumHash, boolean isClassLocations) {
        TLongSet locationIds = getLocationIds(checksumHash, isClassLocations);
        if (locationIds == null || locationIds.isEmpty()) {
            return Sets.newHashSet();
        }

        // The id list is spliced into the IN clause by substituteLongs, because one '?' cannot
        // bind a variable-length list. This is why the query is prepared with no SQL.
        Set<String> rawResult = ZeuSqlite.prepare(locationsReadConn).
                substituteLongs("SELECT location FROM locations WHERE location_id IN (${locations}) ORDER BY creation_time",
                        "${locations}", locationIds, Integer.MAX_VALUE)
                .fetchStringSetOrElse(EMPTY_LOCATIONS);

        Set<String> result = Sets.newHashSet();
        // Each row may hold several delimiter-joined locations from addLocations, so every row is
        // split and all its parts are merged into one set.
        for (String locations : rawResult) {
            Collections.addAll(result, locations.split(LOCATIONS_DELIMITER));
        }
        return result;
    }

    /**
     * Returns null when the query fails, which getSources treats like an empty result.
     */
    private TLongSet getLocationIds(long checksumHash, boolean isClassLocations) {
        return ZeuSqlite.prepare(classesReadConn,
                        "SELECT location_id FROM classes WHERE checksum_hash = ? AND is_class_location = ?")
                .withLong(checksumHash).withInteger(isClassLocations ? 1 : 0)
                .fetchLongSetOrElse(null);
    }

    private long getTotalLocations() {
        return ZeuSqlite.prepare(locationsReadConn, "SELECT COUNT(*) FROM locations")
                .fetchLongOrElse(-1L, 0L);
    }

    private long getTotalClasses() {
        return ZeuSqlite.prepare(classesReadConn, "SELECT COUNT(*) FROM classes")
                .fetchLongOrElse(-1L, 0L);
    }

    /**
     * Example output: "(lines: 12) (size: 8192) (wal: not exists)". An unreadable file prints "not
     * exists", and any exception becomes an error string, so stats never throw.
     */
    @Override
    public String singleLineLocationsStats() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("(lines: ").append(getTotalLocations()).append(")");
            sb.append(" (size: ").append(
                    locationsDB.canRead() ? locationsDB.length() : "not exists").append(")");
            sb.append(" (wal: ").append(
                    locationsWalDB.canRead() ? locationsWalDB.length() : "not exists").append(")");
            return sb.toString();
        } catch (Exception e) {
            return "error getting stats " + e.getMessage();
        }
    }
    /**
     * Same format as singleLineLocationsStats, built from the classes table and its two files.
     */
    @Override
    public String singleLineClassesStats() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("(lines: ").append(getTotalClasses()).append(")");
            sb.append(" (size: ").append(
                    classesDB.canRead() ? classesDB.length() : "not exists").append(")");
            sb.append(" (wal: ").append(
                    classesWalDB.canRead() ? classesWalDB.length() : "not exists").append(")");
            return sb.toString();
        } catch (Exception e) {
            return "error getting stats " + e.getMessage();
        }
    }
}
