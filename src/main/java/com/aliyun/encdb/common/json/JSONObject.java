package com.aliyun.encdb.common.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A JSON object on top of gson, with the calls the driver makes.
 */
public class JSONObject {
    private final JsonObject object;

    public JSONObject() {
        this(new JsonObject());
    }

    JSONObject(JsonObject object) {
        this.object = object;
    }

    /**
     * Numbers stay numbers, an enum is put by its name and anything else as its text.
     */
    public JSONObject put(String key, Object value) {
        if (value instanceof Number) {
            object.addProperty(key, (Number) value);
        } else if (value instanceof Enum) {
            object.addProperty(key, ((Enum<?>) value).name());
        } else {
            object.addProperty(key, value == null ? null : value.toString());
        }
        return this;
    }

    public boolean containsKey(String key) {
        return object.has(key);
    }

    /**
     * Null for an absent key or a JSON null.
     */
    public String getString(String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public long getLong(String key) {
        return object.get(key).getAsLong();
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(object.getAsJsonObject(key));
    }

    public String toJSONString() {
        return object.toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
