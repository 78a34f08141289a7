/*
 * Sends lifecycle and custom events to the event endpoint as POSTs carrying an event name and a
 * JSON params string; only failures are logged. ApplicationOnCreate resets and refills the shared
 * map from the analytics_data entry before reporting, and getData hands out that same map. The
 * instance from getInstance holds no state; all work happens in static methods.
 */
package com.zensatra.sdk.manager;

import android.app.Activity;
import android.content.Context;

import com.zensatra.common.log.JLog;
import com.zensatra.common.net.HttpClient;
import com.zensatra.common.net.HttpClientError;
import com.zensatra.sdk.core.JZAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统计：各事件上报到平台，失败只记日志
 */
public class AnalyticsManager {
    public static final String TAG = "AnalyticsManager";
    private static AnalyticsManager instance;
    //插件方数据（analytics_data）
    private static final HashMap<String, String> sData = new HashMap<>();

    public static AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public static void ApplicationOnCreate(Context context, HashMap<String, Object> map) {
        // Cleared first, so a later call drops the earlier entries even when the new
        // analytics_data is missing or invalid.
        sData.clear();
        // String.valueOf turns a missing or null entry into "null", which the check treats as
        // absent. Any other non-JSON text falls into the catch and is only logged.
        String params = String.valueOf(map.get("analytics_data"));
        if (!"null".equals(params)) {
            try {
                JSONObject json = new JSONObject(params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString stores every value as text, so a number 1 is kept as "1".
                    sData.put(key, json.optString(key));
                }
            } catch (Exception e) {
                JLog.e(TAG, "analytics_data fail: " + e.getMessage());
            }
        }
        report(context, "ApplicationOnCreate", map);
    }

    public static HashMap<String, String> getData(Context context) {
        // Returns the live map itself, so callers see the reset of any later ApplicationOnCreate.
        return sData;
    }

    public static void SplashOnCreate(Activity activity, Map<String, Object> map) {
        report(activity, "SplashOnCreate", map);
    }

    public static void SplashResume(Activity activity) {
        report(activity, "SplashResume", null);
    }

    public static void SplashPause(Activity activity) {
        report(activity, "SplashPause", null);
    }

    public static void PreInit(Context context, Map<String, Object> map) {
        report(context, "PreInit", map);
    }

    public static void onEvent(Context context, String event) {
        report(context, event, null);
    }

    private static void report(Context context, String event, Map<String, Object> params) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        // A null map is sent as "{}", so splash resume, splash pause and onEvent always send empty
        // params.
        map.put("params", params == null ? "{}" : new JSONObject(params).toString());
        // A successful response body is ignored, and nothing retries or tells the caller.
        HttpClient.getInstance().httpPost(context, JZAPI.API_EVENT, map, new HttpClient.HttpResponseListener() {
            @Override
            public void onSucceed(Object data) {
            }

            @Override
            public void onFailed(HttpClientError httpClientError) {
                JLog.e(TAG, event + " fail: " + httpClientError.messages);
            }
        });
    }
}
