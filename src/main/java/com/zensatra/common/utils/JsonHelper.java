/*
 * Wraps one shared Gson instance for converting objects to and from JSON; by default Gson matches
 * JSON keys to field names.
 */
package com.zensatra.common.utils;

import com.google.gson.Gson;

public class JsonHelper {
    private static final Gson GSON = new Gson();

    public static String bean2json(Object bean) {
        return GSON.toJson(bean);
    }

    public static <T> T json2bean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
