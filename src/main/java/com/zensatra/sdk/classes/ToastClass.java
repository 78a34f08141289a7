/*
 * A bridge subclass; getInstance returns a new object tied to the given activity on every call, so
 * each web dialog gets its own bridge with an extra toast method.
 */
package com.zensatra.sdk.classes;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * 网页对话框的JS桥，另可弹出提示
 */
public class ToastClass extends CenterDialogClass {
    private final Activity mActivity;

    private ToastClass(Activity activity) {
        mActivity = activity;
    }

    public static ToastClass getInstance(Activity activity) {
        return new ToastClass(activity);
    }

    @JavascriptInterface
    public void toast(final String msg) {
        // Posted because calls from the page arrive off the main thread, and the Toast must be
        // shown on it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
