/*
 * setDialog must run before the page calls any bridge method, because the posted runnable reads
 * mDialog when it executes.
 */
package com.zensatra.sdk.classes;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.zensatra.sdk.core.DialogListener;
import com.zensatra.sdk.widget.CenterWebViewDialog;

/**
 * 网页对话框的JS桥，页面的结果在主线程交给对话框的DialogListener
 */
public class CenterDialogClass {
    /**
     * Protected so the subclass posts through the same main-thread handler.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private CenterWebViewDialog mDialog;

    public void setDialog(CenterWebViewDialog dialog) {
        mDialog = dialog;
    }

    @JavascriptInterface
    public void onSuccess(String msg) {
        answer(0, msg);
    }

    @JavascriptInterface
    public void onFail(String msg) {
        answer(1, msg);
    }

    @JavascriptInterface
    public void onCancel(String msg) {
        answer(2, msg);
    }

    /**
     * Codes 0 and 1 select onSuccess and onFail; any other code goes to onCancel. WebView calls
     * JavaScript interface methods off the main thread, hence the post. The listener is fetched
     * when the runnable runs, so one set after the page opens is still reached.
     */
    private void answer(final int result, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogListener listener = mDialog.getListener();
                if (result == 0) {
                    listener.onSuccess(msg);
                } else if (result == 1) {
                    listener.onFail(msg);
                } else {
                    listener.onCancel(msg);
                }
            }
        });
    }
}
