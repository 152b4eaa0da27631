package com.welbezo.bugtale.service.zeus.clazz;

import com.google.common.base.Objects;
import com.welbezo.bugtale.service.zeus.pending.ZeusPendingList;
import com.welbezo.common.util.LangUtil;

/**
 *
 * Represents a location for a given class. Will be eventually stored into the database.
 * The serialization format allows the class and the location to be given
 * either as numeric ids or as actual values. If the location is a string, it will be looked up in the
 * database, and if it does not exist, will be first inserted.
 *
 */
public class ZeusClassLocation implements ZeusPendingList.ZeusSerializable {

    /**
     * The writer joins fields with this literal pipe, but String.split takes a regex, so the
     * reader uses the escaped form below. The two constants must change together.
     */
    private static final String FIELDS_SPLITTER = "|";
    private static final String REGEX_FIELDS_SPLITTER = "\\|";
    /**
     * Marks the newer formats. Strings without it are read as the legacy two- or three-field forms
     * in deserialize.
     */
    private static final String FORMAT_PREFIX = "F";

    private final Long checksumHash;
    private final Long loaderIndex;
    private final Long classHash;
    private final Long locationId;
    private final String location;
    private final boolean isClassLocation;

    /**
     * Ordinals are written into serialized strings, so reordering or inserting constants changes
     * the meaning of data already stored. Only append. For example, CHECKSUM_HASH_LOCATION_ID is
     * always written as "F0|...".
     */
    private enum SerializationFormat {
        CHECKSUM_HASH_LOCATION_ID,
        LOADER_INDEX_CLASS_HASH_LOCATION,
        CHECKSUM_HASH_LOCATION
    }

    /**
     * Creates a new ZeusClassLocation instance with a direct location id.
     *
     * @param checksumHash
     * @param locationId
     * @param isClassLocation
     */
    public ZeusClassLocation(long checksumHash, long locationId, boolean isClassLocation) {
        this(checksumHash, null, null, locationId, null, isClassLocation);
    }

    /**
     * Creates a new ZeusClassLocation instance with a string representation of the location
     *
     * @param loaderIndex
     * @param classHash
     * @param isClassLocation
     * @param location
     */
    public ZeusClassLocation(long loaderIndex, long classHash, String location, boolean isClassLocation) {
        this(null, loaderIndex, classHash, null, location, isClassLocation);
    }

    /**
     * Nothing is validated here. serialize picks its format from which fields are non-null, so
     * callers must set either locationId and checksumHash, checksumHash and location, or
     * loaderIndex, classHash and location.
     */
    protected ZeusClassLocation(Long checksumHash, Long loaderIndex, Long classHash, Long locationId, String location, boolean isClassLocation) {
        this.checksumHash = checksumHash;
        this.loaderIndex = loaderIndex;
        this.classHash = classHash;
        this.locationId = locationId;
        this.location = location;
        this.isClassLocation = isClassLocation;
    }

    /**
     * Getter for the 'checksumHash' member
     *
     * @return a nullable value of the 'checksumHash' member
     */
    public Long getChecksumHash() {
        return checksumHash;
    }

    /**
     * Getter for the 'loaderIndex' member
     *
     * @return a nullable value of the 'loaderIndex' member
     */
    public Long getLoaderIndex() {
        return loaderIndex;
    }

    /**
     * Getter for the 'classHash' member
     *
     * @return a nullable value of the 'classHash' member
     */
    public Long getClassHash() {
        return classHash;
    }

    /**
     * Getter for the 'locationId' member
     *
     * @return a nullable value of the 'locationId' member
     */
    public Long getLocationId() {
        return locationId;
    }

    /**
     * Getter for the 'location' member
     *
     * @return a nullable value of the 'location' member
     */
    public String getLocation() {
        return location;
    }

    /**
     * Getter for the 'isClassLocation' member
     *
     * @return 'isClassLocation' state
     */
    public boolean getIsClassLocation() {
        return isClassLocation;
    }

    /** {@inheritDoc} */
    @Override
    public String serialize() {
        // The order of checks matters: a location id wins over a string location. For example,
        // checksumHash 5, locationId 7 and true give "F0|5|7|true".
        if (locationId != null) {
            return FORMAT_PREFIX + SerializationFormat.CHECKSUM_HASH_LOCATION_ID.ordinal() + FIELDS_SPLITTER + checksumHash.toString() + FIELDS_SPLITTER + locationId.toString() + FIELDS_SPLITTER + Boolean.toString(isClassLocation);
        } else if (checksumHash != null) {
            return FORMAT_PREFIX + SerializationFormat.CHECKSUM_HASH_LOCATION.ordinal() + FIELDS_SPLITTER + checksumHash.toString() + FIELDS_SPLITTER + location + FIELDS_SPLITTER + Boolean.toString(isClassLocation);
        } else {
            // Reached only when both checksumHash and locationId are null, so loaderIndex and
            // classHash must be set or toString throws. For example, loader 3 and class 42 give
            // "F1|3|42|<location>|false".
            return FORMAT_PREFIX + SerializationFormat.LOADER_INDEX_CLASS_HASH_LOCATION.ordinal() + FIELDS_SPLITTER + loaderIndex.toString() + FIELDS_SPLITTER + classHash.toString() + FIELDS_SPLITTER + location + FIELDS_SPLITTER + Boolean.toString(isClassLocation);
        }
    }

    /**
     *
     * Serialized factory to get instances of ZeusClassLocation by inflating a serialized string
     *
     */
    public static class Factory implements ZeusPendingList.ZeusDeserializer<ZeusClassLocation> {

        /**
         * The factory holds no state, so the single shared instance serves all callers.
         */
        public static final Factory INSTANCE = new Factory();

        private Factory(){
        }

        /** {@inheritDoc} */
        @Override
        public ZeusClassLocation deserialize(String serializedString) {
            Long checksumHash;
            Long loaderIndex;
            Long classHash;
            Long locationId;
            String location;
            boolean isClassLocation;
            String[] parts = serializedString.split(REGEX_FIELDS_SPLITTER);
            // The text after "F" must be a valid ordinal. A non-numeric value throws
            // NumberFormatException and an out-of-range value throws
            // ArrayIndexOutOfBoundsException; neither returns null.
            if (parts[0].startsWith(FORMAT_PREFIX)) {
                String formatOrdinalStr = parts[0].substring(FORMAT_PREFIX.length());
                int formatOrdinal = Integer.parseInt(formatOrdinalStr);
                SerializationFormat format = SerializationFormat.values()[formatOrdinal];
                switch (format) {
                    case CHECKSUM_HASH_LOCATION_ID:
                        checksumHash = Long.parseLong(parts[1]);
                        loaderIndex = null;
                        classHash = null;
                        locationId = Long.parseLong(parts[2]);
                        location = null;
                        isClassLocation = Boolean.parseBoolean(parts[3]);
                        break;
                    case LOADER_INDEX_CLASS_HASH_LOCATION:
                        checksumHash = null;
                        loaderIndex = Long.parseLong(parts[1]);
                        classHash = Long.parseLong(parts[2]);
                        locationId = null;
                        location = parts[3];
                        isClassLocation = Boolean.parseBoolean(parts[4]);
                        break;
                    case CHECKSUM_HASH_LOCATION:
                        checksumHash = Long.parseLong(parts[1]);
                        loaderIndex = null;
                        classHash = null;
                        locationId = null;
                        location = parts[2];
                        isClassLocation = Boolean.parseBoolean(parts[3]);
                        break;
                    default:
                        return null;
                }
            } else if (parts.length == 2) {
                checksumHash = Long.parseLong(parts[0]);
                loaderIndex = null;
                classHash = null;
                locationId = null;
                location = parts[1];
                isClassLocation = true;
            }
            else if (parts.length == 3) {
                checksumHash = null;
                loaderIndex = Long.parseLong(parts[0]);
                classHash = Long.parseLong(parts[1]);
                locationId = null;
                location = parts[2];
                isClassLocation = true;
            } else {
                return null;
            }
            return new ZeusClassLocation(checksumHash, loaderIndex, classHash, locationId, location, isClassLocation);
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        // All six fields are compared, so the same class and location held as ids and as a string
        // are not equal.
        if (o == null || !(o instanceof ZeusClassLocation))
            return false;
        ZeusClassLocation zcl = (ZeusClassLocation)o;
        return LangUtil.equals(checksumHash, zcl.checksumHash) &&
                LangUtil.equals(loaderIndex, zcl.loaderIndex) &&
                LangUtil.equals(classHash, zcl.classHash) &&
                LangUtil.equals(locationId, zcl.locationId) &&
                LangUtil.equals(location, zcl.location) &&
                isClassLocation == zcl.isClassLocation;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(checksumHash, loaderIndex, classHash, locationId, location, isClassLocation);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Gives the serialized form, so log output can be fed back to deserialize.
        return serialize();
    }

}
