package com.aliyun.encdb.common.json;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class JSON {
    private static final Gson gson = new Gson();

    /**
     * Parses UTF-8 JSON text holding one object.
     */
    public static JSONObject parseObject(byte[] json) {
        return new JSONObject(JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /**
     * The object's fields as a JSON tree; its toString() is the JSON text.
     */
    public static Object toJSON(Object object) {
        return gson.toJsonTree(object);
    }
}
