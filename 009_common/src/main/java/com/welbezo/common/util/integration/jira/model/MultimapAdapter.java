/*
 * Converts a Guava Multimap to and from a JSON array that holds one single-name object per
 * key/value pair. For example, key a mapped to 1 and 2 becomes [{"a":1},{"a":2}]. Keys become JSON
 * names, so they make a round trip only when they serialize to a primitive. Deserialization needs
 * the target type to carry both type arguments, because the cast to ParameterizedType fails
 * otherwise, and it always builds an ArrayListMultimap.
 */
package com.welbezo.common.util.integration.jira.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class MultimapAdapter<K, V> implements JsonSerializer<Multimap<K, V>>, JsonDeserializer<Multimap<K, V>> {
  @Override
  public JsonElement serialize(Multimap<K, V> multimap, Type type, JsonSerializationContext context) {
    JsonArray jsonArray = new JsonArray();
    for (Map.Entry<K, V> entry : multimap.entries()) {
      K oKey = entry.getKey();
      V oValue = entry.getValue();
      // getAsString works for primitive keys such as enum names; a key that serializes to a JSON
      // object throws here.
      String key = context.serialize(oKey).getAsString();
      JsonElement value = context.serialize(oValue);
      JsonObject object = new JsonObject();
      object.add(key, value);
      jsonArray.add(object);
    }

    return context.serialize(jsonArray);
  }

  @Override
  public Multimap<K, V> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {

    // Extract the K, V types
    final Type[] type = ((ParameterizedType) typeOfT).getActualTypeArguments();

    // Create the multimap we will deserialize into
    final Multimap<K, V> result = ArrayListMultimap.create();

    // The input must be a JSON array; a JSON object or null throws here.
    JsonArray entries = json.getAsJsonArray();
    int size = entries.size();

    for(int i = 0; i < size; i++) {
      // Each element must be an object; one with several names adds several entries, and an empty
      // one adds nothing.
      JsonObject entry = entries.get(i).getAsJsonObject();
      Set<Map.Entry<String, JsonElement>> entryParse = entry.entrySet();
      for (Map.Entry<String, JsonElement> thisEntry : entryParse) {
        // The name is wrapped back into a string primitive so Gson can turn it into K, for example
        // "add" into JiraOperation.add.
        K key = context.deserialize(new JsonPrimitive(thisEntry.getKey()), type[0]);
        V value = context.deserialize(thisEntry.getValue(), type[1]);
        // ArrayListMultimap keeps duplicate pairs and the array order under each key.
        result.put(key, value);
      }
    }

    return result;
  }
}
