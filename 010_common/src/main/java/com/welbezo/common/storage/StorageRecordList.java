/*
 * Wraps a collection of StorageRecords as the "records" array of a JSON object. It serves both as
 * the multidelete request body and to read the response. The create method never throws. It
 * returns a shared empty list when the key is missing or the content cannot be parsed.
 */
package com.welbezo.common.storage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageRecordList {

    /**
     * For example, {"records":[{"serviceId":"s","type":"t","key":"k"}]} gives one record. {} gives
     * EMPTY. A non-array value or a non-object element causes a ClassCastException, which is
     * logged and turned into EMPTY. A caller therefore cannot tell a malformed response from an
     * empty one.
     */
    public static StorageRecordList create(JSONObject jsonObject) {
        try {
            if (!jsonObject.containsKey("records")) {
                return EMPTY;
            }
            final JSONArray records = (JSONArray) jsonObject.get("records");
            final Collection<StorageRecord> result = Lists.newArrayListWithCapacity(records.size());
            for (final Object o : records) {
                final JSONObject record = (JSONObject) o;
                result.add(StorageRecord.from(record));
            }
            return new StorageRecordList(result);
        } catch (Exception e) {
            logger.error("Error parsing response.", e);
            return EMPTY;
        }
    }

    /**
     * The collection is stored by reference, not copied, and getRecords returns that same
     * instance.
     */
    public StorageRecordList(Collection<StorageRecord> records) {
        this.records = records;
    }

    public Collection<StorageRecord> getRecords() {
        return records;
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public JSONObject toJson() {
        final List<JSONObject> jsonObjects = Lists.newArrayListWithCapacity(records.size());
        for (final StorageRecord record : records) {
            jsonObjects.add(record.toJsonObject());
        }
        final JSONObject result = new JSONObject();
        // A plain List is placed under "records". The JSON serializer writes it as an array.
        result.put("records", jsonObjects);
        return result;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /////////////////////////////////////////////////////////
    // Internal APIs
    /////////////////////////////////////////////////////////

    private static final Logger logger = LoggerFactory.getLogger(StorageRecordList.class);
    /**
     * A single shared instance is returned for every empty or failed parse, and getRecords exposes
     * its backing ArrayList.
     */
    private static final StorageRecordList EMPTY = new StorageRecordList(new ArrayList<>());

    private final Collection<StorageRecord> records;

}
