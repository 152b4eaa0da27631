/*
 * Names one stored file by folder and file name. It is the argument to the connector's simplefetch
 * call. It can be built from values or from a JSON object holding "folder" and "filename".
 */
package com.welbezo.common.storage;

import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.OSUtil;

import java.io.File;

import org.json.simple.JSONObject;

public class SimpleStorageRecord {

    public static SimpleStorageRecord from(String folder, String filename) {
        return new SimpleStorageRecord(folder, filename);
    }

    public static SimpleStorageRecord from(JSONObject jsonObject) {
        // Reads the keys "folder" and "filename". toJsonObject writes a joined "path" instead, so
        // its output is not a valid input here. A missing key gives a null field.
        return new SimpleStorageRecord((String) jsonObject.get("folder"), (String) jsonObject.get("filename"));
    }

    private SimpleStorageRecord(String folder, String filename) {
        this.folder = folder;
        this.filename = filename;
    }

    public String getFolder() {
        return folder;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public int hashCode() {
        // Both parts are hashed, matching the two fields that equals compares. Either part being
        // null makes this throw NullPointerException.
        return folder.hashCode() ^ filename.hashCode();
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object other) {
        if (other == null || !(other instanceof SimpleStorageRecord)) {
            return false;
        } else {
            final SimpleStorageRecord otherRecord = (SimpleStorageRecord) other;
            return LangUtil.equals(this.folder, otherRecord.folder)
                    && LangUtil.equals(this.filename, otherRecord.filename);
        }
    }

    @Override
    public String toString() {
        return folder + File.separator + filename;
    }

    public JSONObject toJsonObject() {
        // The request carries a single path built by OSUtil.joinPaths. toString instead joins with
        // File.separator, so the two strings may differ.
        final String path = OSUtil.joinPaths(folder, filename);
        final JSONObject result = new JSONObject();
        result.put("path", path);
        result.put("encodingType", "PLAIN");
        return result;
    }

    /////////////////////////////////////////////////////////
    // Internal APIs
    /////////////////////////////////////////////////////////

    private final String folder;
    private final String filename;

}
