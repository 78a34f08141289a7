/*
 * Shows a web page in a dialog fragment sized as fractions of the screen. newInstance stores the
 * url and the width and height factors. The base class then gets the view from layoutView,
 * initView loads the url into it, onResume sizes the window, and onDestroyView destroys the web
 * view.
 */
package com.zensatra.sdk.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.zensatra.common.widget.JZWebView;
import com.zensatra.common.widget.dialog.BaseDialogFragment;
import com.zensatra.common.widget.dialog.ViewHandlerListener;

/**
 * 活动弹窗：网页，宽高为屏幕的x、y倍
 */
public class ActiveDialog extends BaseDialogFragment<ActiveDialog> {
    private String mUrl;
    private float mX;
    private float mY;

    public static ActiveDialog newInstance(Context context, String url, float x, float y, boolean cancelable) {
        ActiveDialog dialog = new ActiveDialog();
        dialog.mUrl = url;
        dialog.mX = x;
        dialog.mY = y;
        // One flag drives both back-key cancelling and cancelling by touching outside.
        return dialog.setCancelableAll(cancelable).setCancelableOutside(cancelable);
    }

    @Override
    protected int layoutRes() {
        return 0;
    }

    @Override
    protected View layoutView() {
        return new JZWebView(mContext);
    }

    @Override
    protected ViewHandlerListener viewHandler() {
        return null;
    }

    @Override
    public void initView(View view) {
        ((JZWebView) view).loadUrl(mUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Set after resume, once the dialog's window exists. For example, a 1080x1920 screen with
        // x 0.8 and y 0.5 gives 864x960, with the int cast truncating fractions.
        getDialog().getWindow().setLayout((int) (dm.widthPixels * mX), (int) (dm.heightPixels * mY));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((JZWebView) getView()).destroy();
    }
}
