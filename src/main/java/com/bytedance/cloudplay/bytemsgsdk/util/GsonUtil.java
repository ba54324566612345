/*
 * Shares one Gson instance for serialising the message service's JSON.
 */
package com.bytedance.cloudplay.bytemsgsdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final Gson sGson = new Gson();

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

    /**
     * Returns null for text that isn't JSON of that type.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            // Only JsonParseException, including syntax errors, is caught; the text is logged
            // together with the error.
            return sGson.fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.e("fromJson " + json + ": " + e);
            return null;
        }
    }
}
