/*
 * Sends form-encoded POSTs, each on a new thread, and delivers the outcome on the main thread
 * through HttpResponseListener. The worker reduces every outcome to one Object: the body text on
 * HTTP 200, or an HttpClientError for any other status or any exception. The main-thread runnable
 * then dispatches on that type. getAppendUrl uses the same parameter encoding to build a query
 * string instead of a body.
 */
package com.zensatra.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zensatra.common.utils.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

/**
 * 表单POST，后台线程请求，主线程回调
 */
public class HttpClient {
    private static HttpClient instance;
    /**
     * Bound to the main looper, so listener methods run on the UI thread whichever thread called
     * httpPost.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Calls are not queued: each starts its own thread, so several requests can complete in any
     * order.
     */
    public void httpPost(Context context, final String url, final Map<String, Object> params, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object body;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    // Parameters are written unsorted, in map iteration order. Any sign field must
                    // already be in the map, because signing happens before this call.
                    out.write(Utils.formatUrlParam(params, "utf-8", false).getBytes("utf-8"));
                    out.close();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Scanner scanner = new Scanner(conn.getInputStream(), "utf-8").useDelimiter("\\A");
                        // An empty body yields no token from the \A scanner, so the empty string
                        // is substituted.
                        body = scanner.hasNext() ? scanner.next() : "";
                    } else {
                        body = new HttpClientError("HTTP " + conn.getResponseCode());
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Connection errors, the 10-second connect and read timeouts and encoding
                    // failures all end here as the exception text.
                    body = new HttpClientError(e.toString());
                }
                final Object result = body;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof HttpClientError) {
                            listener.onFailed((HttpClientError) result);
                        } else {
                            listener.onSucceed(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static String getAppendUrl(String url, Map<String, Object> map) {
        // For example, "h/p" with {a=1} gives "h/p?a=1", while "h/p?x=2" gives "h/p?x=2&a=1".
        // Values are URL-encoded, keys are not.
        return url + (url.contains("?") ? "&" : "?") + Utils.formatUrlParam(map, "utf-8", false);
    }

    public interface HttpResponseListener {
        void onSucceed(Object data);

        void onFailed(HttpClientError httpClientError);
    }
}
