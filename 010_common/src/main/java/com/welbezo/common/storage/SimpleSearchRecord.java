/*
 * Holds an immutable search request: a base folder, a file name and a duplicate-prevention flag.
 * toJsonObject turns it into the body that the storage connector's simplesearch call sends. equals
 * and hashCode allow records to serve as keys in sets and maps.
 */
package com.welbezo.common.storage;

import com.welbezo.common.util.LangUtil;

import java.io.File;

import org.json.simple.JSONObject;

public class SimpleSearchRecord {

    /**
     * Stores the arguments as given. Only hashCode requires them to be non-null.
     */
    public static SimpleSearchRecord from(String baseSearchPath, String name, boolean preventDuplicates) {
        return new SimpleSearchRecord(baseSearchPath, name, preventDuplicates);
    }

    private SimpleSearchRecord(String baseSearchPath, String name, boolean preventDuplicates) {
        this.folder = baseSearchPath;
        this.filename = name;
        this.preventDuplicates = preventDuplicates;
    }

    public String getFolder() {
        return folder;
    }

    public String getFilename() {
        return filename;
    }

    public boolean getPrevntDuplicates() {
        return preventDuplicates;
    }

    @Override
    public int hashCode() {
        // The flag is left out of the hash. Records that differ only in preventDuplicates share a
        // hash but are not equal, which still satisfies the equals/hashCode contract. A null
        // folder or filename makes this throw NullPointerException.
        return folder.hashCode() ^ filename.hashCode();
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object other) {
        if (other == null || !(other instanceof SimpleSearchRecord)) {
            return false;
        } else {
            final SimpleSearchRecord otherRecord = (SimpleSearchRecord) other;
            return LangUtil.equals(this.folder, otherRecord.folder)
                    && LangUtil.equals(this.filename, otherRecord.filename)
                    && this.preventDuplicates == otherRecord.preventDuplicates;
        }
    }

    @Override
    public String toString() {
        // The folder and name are joined with the platform separator, for display only.
        // toJsonObject sends the two parts separately.
        return folder + File.separator + filename;
    }

    public JSONObject toJsonObject() {
        final JSONObject result = new JSONObject();
        result.put("name", filename);
        result.put("baseSearchPath", folder);
        result.put("preventDuplicates", preventDuplicates);
        // The encoding type is always the constant "PLAIN". No field controls it.
        result.put("encodingType", "PLAIN");
        return result;
    }

    /////////////////////////////////////////////////////////
    // Internal APIs
    /////////////////////////////////////////////////////////

    private final String folder;
    private final String filename;
    private final boolean preventDuplicates;

}
