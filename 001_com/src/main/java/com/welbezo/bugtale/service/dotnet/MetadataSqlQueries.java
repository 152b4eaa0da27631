package com.welbezo.bugtale.service.dotnet;

import com.google.common.primitives.UnsignedLongs;

/**
 * SQL text for the per-checksum sources tables and the checksums and agents tables. Each PE
 * checksum gets its own sources_<checksum> table.
 */
public class MetadataSqlQueries {
    private static final String CREATE_METADATA_SOURCES_TABLE =
            "CREATE TABLE IF NOT EXISTS sources_%s " +
                    "(class_name TEXT PRIMARY KEY," +
                    "source TEXT," +
                    "lines TEXT)";
    private static final String DROP_METADATA_SOURCES_TABLE = "DROP TABLE IF EXISTS sources_%s";
    private static final String ADD_METADATA_SOURCE_AND_LINES = "INSERT OR REPLACE INTO sources_%s " +
            "(class_name, source, lines)" +
            "VALUES (?, ?, ?)";

    private static final String GET_METADATA_SOURCE_QUERY = "SELECT source FROM sources_%s WHERE class_name = ?";
    private static final String GET_METADATA_LINES_QUERY = "SELECT lines FROM sources_%s WHERE class_name = ?";

    public static final String CREATE_METADATA_CHECKSUMS_TABLE = "CREATE TABLE IF NOT EXISTS checksums(" +
            "pe_guid_checksum INTEGER," +
            "agent_raw_pid INTEGER," +
            "PRIMARY KEY (pe_guid_checksum, agent_raw_pid)" +
            ")";

    public static final String ADD_METADATA_CHECKSUM = "INSERT OR IGNORE INTO checksums " +
            "(pe_guid_checksum, agent_raw_pid)" +
            " VALUES (?, ?)";

    public static final String CREATE_METADATA_AGENTS_TABLE = "CREATE TABLE IF NOT EXISTS agents(" +
            "agent_raw_pid INTEGER PRIMARY KEY," +
            "last_seen INTEGER" +
            ")";

    public static final String ADD_METADATA_AGENT = "INSERT OR REPLACE INTO agents " +
            "(agent_raw_pid, last_Seen) VALUES (?, ?)";

    public static final String GET_CHECKSUMS_LAST_SEEN_BEFORE =
            "SELECT c.pe_guid_checksum " +
                    "FROM checksums c " +
                    "INNER JOIN agents a ON a.agent_raw_pid = c.agent_raw_pid " +
                    "GROUP BY c.pe_guid_checksum " +
                    "HAVING max(last_seen) < ?";

    public static String dropMetadataSourceTable(long peGuidChecksum) {
        return format(DROP_METADATA_SOURCES_TABLE, peGuidChecksum);
    }

    public static String createMetadataSourceTable(long peGuidChecksum) {
        return format(CREATE_METADATA_SOURCES_TABLE, peGuidChecksum);
    }

    public static String addMetadataSourceAndLines(long peGuidChecksum) {
        return format(ADD_METADATA_SOURCE_AND_LINES, peGuidChecksum);
    }

    public static String getMetadataSourceQuery(long peGuidChecksum) {
        return format(GET_METADATA_SOURCE_QUERY, peGuidChecksum);
    }

    public static String getMetadataLinesQuery(long peGuidChecksum) {
        return format(GET_METADATA_LINES_QUERY, peGuidChecksum);
    }

    /**
     * The checksum is printed unsigned so the table name never contains a minus sign. Example: -1
     * becomes sources_18446744073709551615. Signed and unsigned forms of one value never collide,
     * because the mapping is one-to-one.
     */
    private static String format(String sql, long checksum) {
        return String.format(sql, UnsignedLongs.toString(checksum));
    }
}
