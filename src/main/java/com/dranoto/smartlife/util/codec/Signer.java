/*
 * Computes a request signature: the MD5 of the app key, the body's top-level fields in key order,
 * and a secret.
 */
package com.dranoto.smartlife.util.codec;

import com.dranoto.smartlife.codec.DigestUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

public final class Signer {

    /**
     * MD5 of the app key, the body's top-level fields as key=value pairs sorted by key and joined
     * with '&', and the secret. Returns null without a key or secret.
     */
    public static String sign(String appKey, String secret, JsonObject body) {
        // A null body also gives null, not only a missing key or secret.
        if (appKey == null || secret == null || body == null) {
            return null;
        }
        // TreeMap sorts keys by natural String order, so the result does not depend on the order
        // of fields in the JSON.
        Map<String, JsonElement> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        StringBuilder sb = new StringBuilder(appKey);
        for (Map.Entry<String, JsonElement> entry : sorted.entrySet()) {
            // Values go through JsonElement.toString, so strings keep their quotes and nested
            // objects appear as JSON. Every pair ends in '&', the last one included. For example,
            // key K, body {b:1,a:"x"} and secret S give K a="x"&b=1& S with no spaces, that is
            // Ka="x"&b=1&S.
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return DigestUtil.md5(sb.append(secret).toString());
    }
}
