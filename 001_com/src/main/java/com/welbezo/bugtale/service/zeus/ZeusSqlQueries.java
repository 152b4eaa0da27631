/*
 * Holds the SQL text for a SQLite class store as string constants, grouped by table: anchors,
 * phy_anchors, phy_meta_anchors, symbols, agent, locations, classes and checksums. Each group has
 * its CREATE statement and index, then the lookups, inserts and deletes for that table. Most
 * tables are keyed or joined by checksum_hash, which links an anchor row to its stored bytes, its
 * timestamps, its source locations and its checksum text. Constants holding a ${...} token are
 * templates and are not valid SQL until that token is replaced with a value list.
 */
package com.welbezo.bugtale.service.zeus;

public class ZeusSqlQueries {

    /**
     * checksum_hash is the primary key, so two anchors can never share a hash, and the UNIQUE on
     * checksum also rejects a second row with the same checksum text under a different hash.
     */
    public static final String CREATE_ANCHORS_TABLE = "CREATE TABLE IF NOT EXISTS anchors(" +
            "checksum_hash NUMERIC PRIMARY KEY," +
            "checksum TEXT UNIQUE NOT NULL," +
            "class_hash INTEGER NOT NULL," +
            "ring_id INTEGER NOT NULL," +
            "creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP" +
            ")";
    /**
     * Column order matches DUPLICATE_ANCHOR_CLASS_HASH_QUERY, which filters on ring_id, then
     * class_hash, then checksum_hash.
     */
    public static final String CREATE_ANCHORS_TABLE_INDEX1 = "CREATE INDEX IF NOT EXISTS anchors_index1 ON anchors(ring_id, class_hash, checksum_hash)";
    /**
     * Serves lookups by class_hash alone, such as GET_CHECKSUM_BY_CLASS_HASH_QUERY, which
     * anchors_index1 cannot serve because ring_id leads it.
     */
    public static final String CREATE_ANCHORS_TABLE_INDEX2 = "CREATE INDEX IF NOT EXISTS anchors_index2 ON anchors(class_hash)";
    public static final String GET_ANCHOR_RING_ID_QUERY = "SELECT ring_id FROM anchors WHERE checksum_hash = ?";
    public static final String GET_ANCHOR_MAX_ROW_ID_QUERY = "SELECT MAX(rowid) FROM anchors";
    public static final String GET_ANCHOR_MAX_RING_QUERY = "SELECT MAX(ring_id) FROM anchors";
    /**
     * Counts other anchors in the same ring with the same class_hash, leaving out the row with the
     * given checksum_hash; a result of 0 means that class hash has no other checksum in that ring.
     */
    public static final String DUPLICATE_ANCHOR_CLASS_HASH_QUERY = "SELECT COUNT(*) FROM anchors WHERE ring_id = ? AND class_hash = ? AND checksum_hash != ?";
    public static final String COUNT_CLASSES_IN_RING_QUERY = "SELECT COUNT(*) FROM anchors WHERE ring_id = ?";
    /**
     * LIMIT 1 returns a single checksum even when several rings hold the same class_hash, and
     * which one is not fixed because there is no ORDER BY.
     */
    public static final String GET_CHECKSUM_BY_CLASS_HASH_QUERY = "SELECT checksum FROM anchors WHERE class_hash = ? LIMIT 1";
    /**
     * ${rings} must be replaced with the ring ids before preparing; rowid <= ? leaves out rows
     * with a larger rowid, such as ones added after a bound taken from
     * GET_ANCHOR_MAX_ROW_ID_QUERY.
     */
    public static final String GET_ENTITIES_QUERY = "SELECT ring_id, checksum FROM anchors WHERE ring_id IN (${rings}) AND rowid <= ? ORDER BY ring_id, checksum";
    public static final String GET_ENTITY_CHECKSUM_QUERY = "SELECT checksum FROM anchors WHERE ring_id = ? AND rowid <= ?";
    public static final String GET_ENTITY_CHECKSUMS_HASHES_QUERY = "SELECT checksum, class_hash FROM anchors WHERE ring_id = ? AND rowid <= ?";
    public static final String TOTAL_ANCHORS_QEURY = "SELECT COUNT(*) FROM anchors";
    public static final String TOTAL_RINGS_QEURY = "SELECT COUNT(DISTINCT ring_id) FROM anchors";
    /**
     * No OR IGNORE here, so inserting an existing checksum_hash or checksum fails with a
     * constraint error instead of being skipped.
     */
    public static final String ADD_ANCHOR_INSERT = "INSERT INTO anchors (checksum_hash, checksum, class_hash, ring_id, creation_time) VALUES (?, ?, ?, ?, ?)";
    public static final String ANCHORS_CLASS_EXISTS = "SELECT COUNT(*) FROM anchors WHERE checksum_hash = ?";
    public static final String GET_ANCHORS_RINGS_QUERY = "SELECT DISTINCT ring_id FROM anchors";
    public static final String GET_ALL_CLASSES_CHECKSUM_HASH = "SELECT checksum_hash, creation_time FROM anchors";
    /**
     * ${checksums} is replaced with the hash list; the matching deletes for phy_anchors,
     * phy_meta_anchors and checksums use the same token.
     */
    public static final String REMOVE_ANCHORS = "DELETE FROM anchors WHERE checksum_hash IN (${checksums})";


    public static final String CREATE_PHYSICAL_ANCHORS_TABLE = "CREATE TABLE IF NOT EXISTS phy_anchors (" +
            "checksum_hash INTEGER PRIMARY KEY," +
            "bytes BLOB NOT NULL" +
            ")";
    public static final String GET_CLASS_BYTES = "SELECT bytes FROM phy_anchors WHERE checksum_hash = ?";
    /**
     * OR IGNORE keeps the first bytes stored for a checksum_hash; a later insert with different
     * bytes for that hash is dropped silently.
     */
    public static final String ADD_CLASS_BYTES_INSERT = "INSERT OR IGNORE INTO phy_anchors (checksum_hash, bytes) VALUES(?, ?)";
    public static final String REMOVE_PHY_ANCHORS = "DELETE FROM phy_anchors WHERE checksum_hash IN (${checksums})";

    public static final String CREATE_PHYSICAL_META_ANCHORS_TABLE = "CREATE TABLE IF NOT EXISTS phy_meta_anchors (" +
            "checksum_hash INTEGER PRIMARY KEY," +
            "created_time NUMERIC DEFAULT CURRENT_TIMESTAMP," +
            "modified_time NUMERIC DEFAULT CURRENT_TIMESTAMP" +
            ")";
    public static final String TOTAL_CLASSES_QUERY = "SELECT COUNT(*) FROM phy_meta_anchors";
    public static final String ADD_CLASSES_INSERT = "INSERT OR IGNORE INTO phy_meta_anchors (checksum_hash) VALUES(?)";
    /**
     * Only modified_time changes; created_time keeps the value set by ADD_CLASSES_INSERT.
     */
    public static final String CLASS_MODIFIED = "UPDATE phy_meta_anchors SET modified_time = CURRENT_TIMESTAMP WHERE checksum_hash = ?";
    public static final String REMOVE_PHY_META_ANCHORS = "DELETE FROM phy_meta_anchors WHERE checksum_hash IN (${checksums})";

    public static final String CREATE_SYMBOLS_TABLE = "CREATE TABLE IF NOT EXISTS symbols (" +
            "uvalue NUMERIC PRIMARY KEY, " +
            "ovalue TEXT NOT NULL" +
            ")";
    public static final String TOTAL_SYMBOLS_QUERY = "SELECT COUNT(*) FROM symbols";
    /**
     * ${values} is replaced with the uvalue list; uvalues with no row are just missing from the
     * result.
     */
    public static final String GET_SYMBOLS_VALUES_QUERY = "SELECT uvalue, ovalue FROM symbols WHERE uvalue IN (${values})";
    public static final String ADD_SYMBOL_INSERT = "INSERT OR IGNORE INTO symbols (uvalue, ovalue) VALUES (?, ?)";

    // Agent
    public static final String CREATE_AGENT_TABLE = "CREATE TABLE IF NOT EXISTS agent (" +
            "agent_class_key INTEGER NOT NULL PRIMARY KEY," +
            "checksum_hash INTEGER NOT NULL," +
            "loader_index INTEGER NOT NULL," +
            "class_hash NUMERIC NOT NULL," +
            "ring_id INTEGER NOT NULL," +
            "creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP" +
            ")";
    /**
     * Serves AGENT_CLASS_EXISTS and the two lookups by checksum_hash, since the table's primary
     * key is agent_class_key.
     */
    public static final String CREATE_AGENT_TABLE_INDEX = "CREATE INDEX IF NOT EXISTS agent_index ON agent (checksum_hash)";
    public static final String AGENT_CLASS_EXISTS = "SELECT COUNT(*) FROM agent WHERE checksum_hash = ?";
    public static final String GET_AGENT_RING_ID = "SELECT ring_id FROM agent WHERE agent_class_key = ?";
    public static final String GET_AGENT_TOTAL_CLASSEES_QUERY = "SELECT COUNT(*) FROM agent";
    public static final String GET_AGENT_CHECKSUM_HASH = "SELECT checksum_hash FROM agent WHERE agent_class_key = ?";
    public static final String GET_ALL_AGENT_CLASSES_CHECKSUM_HASH = "SELECT checksum_hash FROM agent";
    public static final String GET_LOADER_INDEX_BY_CHECKSUM = "SELECT loader_index FROM agent WHERE checksum_hash = ?";
    public static final String GET_CLASS_HASH_BY_CHECKSUM = "SELECT class_hash FROM agent WHERE checksum_hash = ?";
    /**
     * Parameter order is checksum_hash, agent_class_key, loader_index, class_hash, ring_id; OR
     * IGNORE skips a row whose agent_class_key already exists, so the first mapping for a key is
     * kept.
     */
    public static final String ADD_AGENT_CLASS_INSERT = "INSERT OR IGNORE INTO agent (checksum_hash, agent_class_key, loader_index, class_hash, ring_id)" +
            "VALUES (?, ?, ?, ?, ?)";

    /**
     * Same as ADD_AGENT_CLASS_INSERT but sets creation_time explicitly instead of taking the
     * default.
     */
    public static final String MIGRATION_AGENT_CLASS_INSERT = "INSERT OR IGNORE INTO agent (checksum_hash, agent_class_key, loader_index, class_hash, ring_id, creation_time)" +
            "VALUES (?, ?, ?, ?, ?, ?)";


    public static final String CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations(" +
            "location_id INTEGER PRIMARY KEY," +
            "location TEXT NOT NULL," +
            "is_set INTEGER NOT NULL," +
            "creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP" +
            ")";

    /**
     * The composite key lets one class link to many locations, while a repeat of the same class
     * and location pair is ignored by ADD_CLASS_SOURCE_INSERT.
     */
    public static final String CREATE_CLASSES_SOURCE_TABLE = "CREATE TABLE IF NOT EXISTS classes(" +
            "checksum_hash INTEGER NOT NULL," +
            "location_id INTEGER NOT NULL," +
            "creation_time NUMERIC DEFAULT CURRENT_TIMESTAMP," +
            "is_class_location INTEGER NOT NULL," +
            "PRIMARY KEY (checksum_hash, location_id)" +
            ")";

    public static final String GET_SOURCE_LOCATIONS_IDS_QUERY = "SELECT location_id FROM classes WHERE checksum_hash = ? AND is_class_location = ?";
    /**
     * Ordering by creation_time returns locations oldest first; ${locations} is replaced with ids
     * from GET_SOURCE_LOCATIONS_IDS_QUERY.
     */
    public static final String GET_SOURCE_LOCATIONS_QUERY = "SELECT location FROM locations WHERE location_id IN (${locations}) ORDER BY creation_time";
    public static final String TOTAL_SOURCE_LOCATIONS_QEURY = "SELECT COUNT(*) FROM locations";
    public static final String TOTAL_SOURCE_CLASSES_QEURY = "SELECT COUNT(*) FROM classes";
    /**
     * In SQLite, REPLACE deletes the conflicting row and inserts a new one, so creation_time is
     * reset to the current time and the location's place in GET_SOURCE_LOCATIONS_QUERY ordering
     * moves.
     */
    public static final String INSERT_NEW_SOURCE_LOCATION = "INSERT OR REPLACE INTO locations (location_id, location, is_set)" +
            "VALUES (?, ?, ?)";
    public static final String ADD_CLASS_SOURCE_INSERT = "INSERT OR IGNORE INTO classes (checksum_hash, location_id, is_class_location)" +
            "VALUES (?, ?, ?)";


    /**
     * Both columns are unique, so a hash maps to one text value and a text value to one hash;
     * ADD_CHECKSUM_INSERT ignores a row that breaks either.
     */
    public static final String CREATE_CHECKSUMS_TABLE = "CREATE TABLE IF NOT EXISTS checksums(" +
            "checksum_hash INTEGER PRIMARY KEY," +
            "demolished_checksum TEXT UNIQUE NOT NULL" +
            ")";
    public static final String ADD_CHECKSUM_INSERT = "INSERT OR IGNORE INTO checksums (checksum_hash, demolished_checksum) VALUES (?, ?)";
    public static final String TOTAL_CHECKSUMS_QEURY = "SELECT COUNT(*) FROM checksums";
    public static final String GET_DEMOLISHED_CHECKSUM_QUERY = "SELECT demolished_checksum FROM checksums WHERE checksum_hash = ?";

    public static final String REMOVE_CHECKSUMS = "DELETE FROM checksums WHERE checksum_hash IN (${checksums})";

}
