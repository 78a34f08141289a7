/*
 * Configuration happens in the only constructor, so any code building the view from a Context gets
 * it. With no constructor taking attributes, it is created in code rather than inflated from XML.
 */
package com.zensatra.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5网页控件：开启JavaScript，链接在控件内打开
 */
public class JZWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public JZWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
