/*
 * Identifies one binary object in storage by service id, type and key. It maps to and from the
 * JSON shape that the bulk-delete endpoint exchanges. Equality over all three parts is what
 * multiDelete relies on when it matches the records it sent against those the server reports as
 * deleted.
 */
package com.welbezo.common.storage;

import com.welbezo.common.util.LangUtil;

import org.json.simple.JSONObject;

public class StorageRecord {

    public static StorageRecord from(String serviceId, String type, String key) {
        return new StorageRecord(serviceId, type, key);
    }

    public static StorageRecord from(JSONObject jsonObject) {
        // The JSON field "type" fills the context field. A missing key leaves that field null,
        // which LangUtil.equals is then given to compare.
        return new StorageRecord((String) jsonObject.get("serviceId"), (String) jsonObject.get("type"), (String) jsonObject.get("key"));
    }

    private StorageRecord(String serviceId, String type, String key) {
        this.serviceId = serviceId;
        // The parameter called type is stored as context and returned by getContext. The connector
        // passes it as the type path segment.
        this.context = type;
        this.key = key;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        // Only the key is hashed. Equal records always share a key, so the contract holds. Records
        // that differ only in serviceId or context fall into the same bucket. A null key makes
        // this throw NullPointerException.
        return key.hashCode();
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object other) {
        if (other == null || !(other instanceof StorageRecord)) {
            return false;
        } else {
            final StorageRecord otherRecord = (StorageRecord) other;
            return LangUtil.equals(this.serviceId, otherRecord.serviceId)
                    && LangUtil.equals(this.context, otherRecord.context)
                    && LangUtil.equals(this.key, otherRecord.key);
        }
    }

    @Override
    public String toString() {
        // Shows just the key. This is what appears in the connector's "not deleted" warning list.
        return key;
    }

    public JSONObject toJsonObject() {
        final JSONObject result = new JSONObject();
        result.put("serviceId", serviceId);
        result.put("type", context);
        result.put("key", key);
        return result;
    }

    /////////////////////////////////////////////////////////
    // Internal APIs
    /////////////////////////////////////////////////////////

    private final String serviceId;
    private final String context;
    private final String key;

}
