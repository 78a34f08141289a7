/*
 * String helpers for request building: form or query parameter encoding, lowercase hex MD5 and
 * Base64-to-UTF-8 decoding.
 */
package com.zensatra.common.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * 拼接参数 k=v&k=v，值按charset编码，sort为true时按键排序
     */
    public static String formatUrlParam(Map<String, Object> param, String charset, boolean sort) {
        // Keys are copied into a list so sorting never touches the caller's map. For example,
        // {b=2, a="x y"} sorted gives "a=x+y&b=2". Only values are encoded, and a null value
        // becomes the text "null".
        List<String> keys = new ArrayList<>(param.keySet());
        if (sort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (String key : keys) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(key).append('=').append(URLEncoder.encode(String.valueOf(param.get(key)), charset));
            }
        } catch (Exception e) {
            // An unsupported charset name surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }

    public static String encodeToMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, and %032x pads them back, so the result is
            // always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeToString(String str) {
        // Base64.DEFAULT accepts line breaks in the input.
        return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
