/*
 * Converts objects to JSON text with Gson and reads stored JSON bytes back into a given class; a
 * new Gson is made on each call.
 */
package com.telterel.cardreader.utils;

import com.google.gson.Gson;

import java.nio.charset.Charset;

public class JsonUtils {

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * The bytes are UTF-8 JSON, as a TEXT or BLOB column returns them; null gives null. A TEXT
     * column read as a blob ends in a NUL, which is trimmed.
     */
    public static <T> T fromJson(byte[] json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(new String(json, Charset.forName("UTF-8")).trim(), type);
    }
}
