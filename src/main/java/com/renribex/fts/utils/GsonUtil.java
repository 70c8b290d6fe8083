/*
 * Wraps one shared Gson instance and JsonParser to turn JSON text into arrays, typed objects and
 * nullable strings.
 */
package com.renribex.fts.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

public class GsonUtil {

    private static final Gson gson = new Gson();

    /**
     * @return JSON数组，字符串为空时为空数组
     */
    public static JsonArray toJsonArray(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new JsonArray();
        }
        // Text that parses but is not a JSON array makes getAsJsonArray throw
        // IllegalStateException.
        return JsonParser.parseString(json).getAsJsonArray();
    }

    public static String getAsStringByNullSafe(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        // Returns null both for a missing key and for an explicit JSON null, so a caller cannot
        // tell the two apart.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * The TypeToken form keeps generic element types, as in new TypeToken<List<String>>(){} for a
     * list of paths.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        return gson.fromJson(json, typeToken.getType());
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
