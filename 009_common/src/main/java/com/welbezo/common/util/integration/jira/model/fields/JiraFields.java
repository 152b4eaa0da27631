/*
 * Models an issue's fields object for Gson: the adapter splits labels into an editable list, keeps
 * every other key as raw JSON, and merges both back on write, so only labels can change.
 */
package com.welbezo.common.util.integration.jira.model.fields;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "fields" object of an issue request. Labels can be changed; every other field is kept as
 * it came and written back unchanged.
 */
@JsonAdapter(JiraFields.Adapter.class)
public class JiraFields {
  private static final String LABELS = "labels";

  /**
   * Keys other than labels, in their parsed order; a labels value that is not an array is kept
   * here as well.
   */
  private final JsonObject otherFields = new JsonObject();

  private List<String> labels;

  /**
   * Mutable; created empty when the request had no labels.
   */
  public List<String> getLabels() {
    // Calling this even without adding anything makes serialize write an empty labels array.
    if (labels == null) {
      labels = new ArrayList<String>();
    }

    return labels;
  }

  public static class Adapter implements JsonSerializer<JiraFields>, JsonDeserializer<JiraFields> {
    @Override
    public JiraFields deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      JiraFields result = new JiraFields();

      for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
        // Only an array counts as labels, so e.g. "labels": null stays in otherFields and is
        // written back as it came; getAsString fails on an element that is an object or an array.
        if (LABELS.equals(entry.getKey()) && entry.getValue().isJsonArray()) {
          for (JsonElement label : entry.getValue().getAsJsonArray()) {
            result.getLabels().add(label.getAsString());
          }
        } else {
          result.otherFields.add(entry.getKey(), entry.getValue());
        }
      }

      return result;
    }

    @Override
    public JsonElement serialize(JiraFields fields, Type typeOfSrc, JsonSerializationContext context) {
      // The copy leaves otherFields unchanged when labels are added, so the same instance can be
      // written more than once.
      JsonObject result = fields.otherFields.deepCopy();

      if (fields.labels != null) {
        JsonArray labels = new JsonArray();

        for (String label : fields.labels) {
          labels.add(new JsonPrimitive(label));
        }

        result.add(LABELS, labels);
      }

      return result;
    }
  }
}
