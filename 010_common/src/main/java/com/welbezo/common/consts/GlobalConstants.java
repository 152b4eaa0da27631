package com.welbezo.common.consts;

import java.nio.charset.Charset;

/**
 * The Class GlobalConstants holds global constants that are used by APIs of all languages and
 * platforms.
 */
public class GlobalConstants {

    /**
     * The extension separator.
     */
    public static final String EXTENSION_SEPARATOR = ".";

    /**
     * The takipi agent library name.
     */
    public static final String TAKIPI_AGENT_LIB_NAME = "TakipiAgent";

    // CATALOG INTERNAL OBJECTS

    /**
     * Builder object extension.
     */
    public static final String BUILDER_EXTENSION = ".builder";

    /**
     * Physical object extension.
     */
    public static final String PHYSICAL_EXTENSION = ".physical";

    /**
     * Logical object extension.
     */
    public static final String LOGICAL_EXTENSION = ".logical";

    /**
     * Raw object extension.
     */
    public static final String RAW_EXTENSION = ".raw";

    // ZEUSON INTERNAL OBJECTS

    /**
     * Logical part infix.
     */
    public static final String LOGICAL_PART_INFIX = ".p";

    /**
     * ZeusOn metadata extension.
     */
    public static final String ZEUSON_METADATA_EXTENSION = ".zeuson.metadata";

    /**
     * ZeusOn raw prefix, used for raw shards.
     */
    public static final String ZEUSON_RAW_PREFIX = "raw";

    /**
     * The extension for file containing JAR class names.
     */
    public static final String JAR_CLASS_NAMES = ".classNames";

    /**
     * The extension for file containing JAR analysis information.
     */
    public static final String JAR_ANALYSIS_EXTENSION = ".analysis";

    /**
     * The extension for file storing the highest entry point id encountered in a chunk of code.
     */
    public static final String ANALYSIS_CHUNK_EXTENSION = ".chunk";

    /**
     * The extension for file containing entry points.
     */
    public static final String ENTRY_POINTS_EXTENSION = "entrypoints";

    /**
     * The extension for file containing code graph.
     */
    public static final String CODE_GRAPH_EXTENSION = "codegraph";

    /**
     * The extension for file containing variable data of HITs.
     */
    public static final String VAR_DATA_EXTENSION = ".vardata";

    /**
     * The extension for finalized and processed data after HIT data is collected from a machine.
     */
    public static final String HIT_POSTPROCESS_EXTENSION = ".postprocess";

    /**
     * The extension for grapher.
     */
    public static final String GRAPHER_EXTENSION = ".grapher";

    /** The extension for finalized and processed data in ProtoBuffer format. */
    public static final String PROTOBUFFER_EXTENSION = ".proto.data";

    /**
     * The extension for finalized and processed data in byte array format.
     */
    public static final String RAW_BYTES_EXTENSION = ".raw.data";

    /**
     * The extension for finalized and processed data converted to json.
     */
    public static final String JSON_EXTENSION = ".json";

    /**
     * The extension for temp file.
     */
    public static final String TEMP_FILE_EXTENSION = ".temp";

    /**
     * The HIT data prefix ID to distinguish the different file types.
     */
    public static final String HIT_DATA_ID_PREFIX = "HIT";

    /**
     * The HIT data id for an empty hit.
     */
    public static final String EMPTY_HIT_DATA_ID = "__EMPTY_HIT_DATA_ID__";

    /**
     * The hybrid info prefix ID.
     */
    public static final String HYBRID_HIT_DATA_ID_PREFIX = "HYB_HIT_";

    /**
     * The source code info prefix ID.
     */
    public static final String HYBRID_SOURCE_CODE_ID_PREFIX = "HYB_SC_";

    /**
     * The source silvernamer id prefix ID.
     */
    public static final String HYBRID_SILVER_NAMER_ID_PREFIX = "HYB_SNMR_";

    /**
     * The white tiger id prefix ID.
     */
    public static final String HYBRID_WHITE_TIGER_ID_PREFIX = "HYB_WTGR_";

    /**
     * The cerebro id prefix ID.
     */
    public static final String HYBRID_CEREBRO_ID_PREFIX = "HYB_CER_";

    /**
     * The overmind id prefix ID.
     */
    public static final String HYBRID_OVERMIND_ID_PREFIX = "HYB_OM_";

    /**
     * The db entity prefix ID.
     */
    public static final String DB_ENTITY_PREFIX = "DB2_";

    /**
     * The extension for file storing db entity.
     */
    public static final String DB_ENTITY_EXTENSION = ".dbentity";

    /**
     * The uploaded HitData prefix ID.
     */
    public static final String UPLOAD_HIT_DATA_PREFIX = "UHD_";

    /**
     * The extension of uploaded HitData files.
     */
    public static final String UPLOAD_HIT_DATA_EXTENSION = ".uhd";

    /**
     * The extension of added zip HitData files.
     */
    public static final String ADD_HIT_DATA_EXTENSTION = ".ahd";

    /**
     * The HIT file prefix ID.
     */
    public static final String HIT_FILE_PREFIX = "hit.";

    /**
     * The HIT file extension.
     */
    public static final String HIT_FILE_EXTENSION = ".out";

    /**
     * The extension for JAR database file.
     */
    public static final String JAR_DB_EXTENSION = ".db";

    /**
     * The final temp entity prefix ID.
     */
    public static final String TEMP_ENTITY_PREFIX = "TEMP_";

    /**
     * The final temp entity extension.
     */
    public static final String TEMP_ENTITY_EXTENSION = ".temp";

    /**
     * The JAR file ID prefix.
     */
    public static final String JAR_PREFIX = "J";

    /**
     * The JAR part infix ID.
     */
    public static final String JAR_PART_INFIX = "_P";

    /**
     * THE JAR part suffix ID.
     */
    public static final String JAR_PART_SUFFIX = ".part";

    /**
     * The JAR stripper infix ID.
     */
    public static final String JAR_STRIPPER_INFIX = "_STRP";

    /**
     * The classpath prefix ID.
     */
    public static final String CLASSPATH_PREFIX = "C";

    /**
     * The app names prefix ID.
     */
    public static final String APP_NAMES_PREFIX = "AN";

    /**
     * The service prefix ID.
     */
    public static final String SERVICES_PREFIX = "S";

    /**
     * The version prefix ID.
     */
    public static final String VERSION_PREFIX = "V";

    /**
     * The context prefix ID.
     */
    public static final String CONTEXT_PREFIX = "X";

    /**
     * The preset prefix ID.
     */
    public static final String PRESET_PREFIX = "P";

    /**
     * The pack prefix ID.
     */
    public static final String PACK_PREFIX = "K";

    /**
     * The request rule prefix ID.
     */
    public static final String REQUEST_RULE_PREFIX = "R";

    /**
     * The metric rule prefix ID.
     */
    public static final String METRIC_RULE_PREFIX = "M";

    /**
     * The request pluto spec prefix ID.
     */
    public static final String REQUESTS_PLUTO_SPEC_PREFIX = "RS";

    /**
     * The metrics pluto spec prefix ID.
     */
    public static final String METRICS_PLUTO_SPEC_PREFIX = "MS";

    /**
     * The badge prefix ID.
     */
    public static final String BADGE_PREFIX = "B";

    /**
     * The UDF library prefix ID.
     */
    public static final String UDF_LIBRARY_PREFIX = "L";

    /**
     * The counter prefix for generating pluto spec name IDs.
     */
    public static final String PLUTO_SPEC_NAME_ID_COUNTER_PREFIX = "pluto_spec_name_id";

    /**
     * The UTF8 encoding name.
     */
    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * The UTF16 Little Endian encoding name.
     */
    public static final String UTF16LE_ENCODING = "UTF-16LE";

    /**
     * The US ASCII encoding name.
     */
    public static final String US_ASCII_ENCODING = "US-ASCII";

    /**
     * The default charset encoding name used for conversion between byte arrays and strings.
     */
    public static final String DEFAULT_CHARSET_ENCODING = UTF8_ENCODING;

    /**
     * The default charset used for conversion between byte arrays and strings.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_ENCODING);

    /** The first hit id. */
    public static final int FIRST_HIT_ID = 1;

    /**
     * The path seperator.
     */
    public static final String PATH_SEPERATOR = System.getProperty("file.separator");

    // Content types
    /** The CONTENT_TYPE_BINARY. */
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";

    /** The CONTENT_TYPE_JSON. */
    public static final String CONTENT_TYPE_JSON = "application/json";

    /** The CONTENT_TYPE_TEXT. */
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    /** The CONTENT_TYPE_HTML. */
    public static final String CONTENT_TYPE_HTML = "text/html";

    /** The CONTENT_TYPE_XML. */
    public static final String CONTENT_TYPE_XML = "text/xml";

    /** The HTTP header - user agent. */
    public static final String HTTP_HEADER_USER_AGENT = "User-Agent";

    /** The http protocol. */
    public static final String HTTP_PROTOCOL = "http";

    /** The https protocol string. */
    public static final String HTTPS_PROTOCOL = "https";

    /** The http status code for too many requests. */
    public static final int SC_TOO_MANY_REQUESTS = 429;

}
