/*
 * Holds string and file parameters for a request and URL-encodes the string ones in the chosen
 * charset, UTF-8 by default.
 */
package com.dranoto.smartlife.sdk.net;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * a RequestParams is used to carry across request data in a request.
 */
public final class RequestParams {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * ConcurrentHashMap rejects null keys and values and has no fixed iteration order, so encode
     * may emit pairs in any order.
     */
    ConcurrentHashMap<String, String> stringParams = new ConcurrentHashMap<String, String>();
    ConcurrentHashMap<String, File> fileParams = new ConcurrentHashMap<String, File>();
    Charset charset = UTF8;

    /**
     * Example: {"a b": "x&y", "n": "1"} encodes to a+b=x%26y&n=1, with pairs in map order. An
     * empty map gives "", and so does an unsupported charset name, after logging.
     */
    public final String encode() {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : stringParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(entry.getKey(), charset.name()));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), charset.name()));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
