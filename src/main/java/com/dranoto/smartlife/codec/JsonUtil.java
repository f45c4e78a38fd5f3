/*
 * Wraps shared Gson instances so callers convert between objects, JSON trees and JSON text in one
 * place; every public method uses the default-configured instance, which keeps Java field names or
 * their @SerializedName keys as they are.
 */
package com.dranoto.smartlife.codec;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class JsonUtil {

    private static Gson plainGson = new Gson();

    /**
     * Maps camelCase field names to lower-case underscore keys, e.g. appVersion to app_version.
     */
    private static Gson snakeGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static String toJson(Object src) {
        return plainGson.toJson(src);
    }

    public static JsonElement toJsonTree(Object src) {
        return plainGson.toJsonTree(src);
    }

    public static <T> T fromJsonElement(JsonElement json, Class<T> clazz) {
        return plainGson.fromJson(json, clazz);
    }

    public static JsonElement parseJson(String json) {
        // Malformed text throws a Gson parse exception, which PacketCodec.decode catches.
        return new JsonParser().parse(json);
    }
}
