/*
 * Shows a centered dialog fragment that holds a web view, with one shared instance at a time.
 * newInstance builds that instance, shows it if it is not added, and returns it; onDestroy clears
 * it. initView adds the web view, exposes the dialog class to page JavaScript under the given
 * method name, and loads the URL with the cgid appended. Size comes from dimension resources
 * looked up by name, reapplied on resume and on configuration change. On view teardown the web
 * view is destroyed and, when reg_popup is 5, popup 5 is requested.
 */
package com.zensatra.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zensatra.common.log.JLog;
import com.zensatra.common.utils.CacheHelper;
import com.zensatra.common.utils.DensityUtil;
import com.zensatra.common.utils.InflaterUtils;
import com.zensatra.common.widget.JZWebView;
import com.zensatra.common.widget.dialog.BaseDialogFragment;
import com.zensatra.common.widget.dialog.ViewHandlerListener;
import com.zensatra.sdk.classes.CenterDialogClass;
import com.zensatra.sdk.core.DialogListener;
import com.zensatra.sdk.core.JZCore;
import com.zensatra.sdk.core.JZInfo;
import com.zensatra.sdk.entity.InitEntity;
import com.zensatra.sdk.open.JZYXApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 居中网页对话框
 */
@SuppressLint("ValidFragment")
public class CenterWebViewDialog extends BaseDialogFragment<CenterWebViewDialog> {
    /**
     * These are passed in as method and become the JavaScript interface name in initWebView.
     */
    public static final String WEB_TYPE_INITDLG = "initdlg";
    public static final String WEB_TYPE_LOGIN = "login";
    public static final String WEB_TYPE_IPAYNOW = "ipaynow";
    public static final int DIALOG_TYPE1 = 1; //半屏
    public static final int DIALOG_TYPE2 = 2; //大屏
    public static final int DIALOG_TYPE3 = 3;
    private JZWebView mWebView;
    private String mUrl;
    private FrameLayout webContainer;
    private final CenterDialogClass mDialogClass;
    private final String mMethod;
    public static final String TAG="CenterWebDialog" ;
    private int mType;
    /**
     * Shared across callers so repeated taps reuse one dialog until onDestroy clears it.
     */
    private static CenterWebViewDialog centerWebViewDialog;
    private DialogListener mListener;

    public CenterWebViewDialog(String url,CenterDialogClass dialogClass,String method, int type){

        mDialogClass = dialogClass;
        mMethod= method;
        mType = type;
        mUrl = url;
    }
    /**
     * 获取对话框实例（防止重复点击）
     *
     * @param dialogClass 对话框
     */
    public static CenterWebViewDialog newInstance(Activity activity, String url, CenterDialogClass dialogClass, String method, int type) {
        // While an instance exists, a new call's url, dialogClass, method and type are ignored and
        // the existing dialog is returned.
        if(centerWebViewDialog == null) {
            centerWebViewDialog = new CenterWebViewDialog(url,dialogClass, method, type);
            centerWebViewDialog.setFragmentManager(activity.getFragmentManager());
        }
        // Shows only when the fragment is not already added, so a second call does not show it
        // twice.
        if (!centerWebViewDialog.isAdded()){
            centerWebViewDialog.show();
        }
        return centerWebViewDialog;
    }

    @Override
    protected int layoutRes() {
        return InflaterUtils.getIdByName(JZYXApplication.getApplication(), "layout", "jzyx_center_webview_dialog");
    }

    @Nullable
    @Override
    protected View layoutView() {
        return null;
    }

    @Nullable
    @Override
    protected ViewHandlerListener viewHandler() {
        return null;
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        // The large type can't be dismissed by back or by an outside touch, so it is closed only
        // through code.
        if(mType == DIALOG_TYPE2){
            setCancelableAll(false);
            setCancelableOutside(false);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        configurationChanged();
    }

    /**
     * 设置对话框屏幕大小
     */
    private void configurationChanged() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        float dp_h;
        float dp_w;
        // Every type other than DIALOG_TYPE2, including DIALOG_TYPE1 and DIALOG_TYPE3, uses the
        // normal size resources.
        if(mType != DIALOG_TYPE2){
            dp_h = JZYXApplication.getApplication().getResources().getDimension(InflaterUtils.getIdByName(JZYXApplication.getApplication(), "dimen", "jzyx_center_dialog_h"));
            dp_w = JZYXApplication.getApplication().getResources().getDimension(InflaterUtils.getIdByName(JZYXApplication.getApplication(), "dimen", "jzyx_center_dialog_w"));
        }else {
            dp_h = JZYXApplication.getApplication().getResources().getDimension(InflaterUtils.getIdByName(JZYXApplication.getApplication(), "dimen", "jzyx_larger_center_dialog_h"));
            dp_w = JZYXApplication.getApplication().getResources().getDimension(InflaterUtils.getIdByName(JZYXApplication.getApplication(), "dimen", "jzyx_larger_center_dialog_w"));
        }
        lp.gravity = Gravity.CENTER;
        lp.height = DensityUtil.dip2px(JZYXApplication.getApplication(),dp_h);
        lp.width = DensityUtil.dip2px(JZYXApplication.getApplication(),dp_w);
        window.setAttributes(lp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared instance lets the next newInstance build a fresh dialog with new
        // arguments.
        centerWebViewDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Size is reapplied on each resume because the window attributes are set here and not in
        // the layout.
        configurationChanged();
    }

    @Override
    public void initView(@NotNull View view) {
        webContainer = view.findViewById(InflaterUtils.getIdByName(mContext, "id", "center_webView_layout"));
        // 初始化webview
        initWebView();
        // The dialog class gets its dialog reference only after the web view exists.
        mDialogClass.setDialog(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is detached from its container before destroy() is called on it.
        webContainer.removeView(mWebView);
        mWebView.destroy();
        InitEntity initInfo = JZInfo.getInstance().getInitInfo();
        if(initInfo != null && initInfo.getReg_popup() == 5){
            // 注册弹窗类型为5时，关闭后请求弹窗
            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    JZCore.getInstance().requestPopup(5);
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = new JZWebView(getActivity());
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webContainer.addView(mWebView);
        // Page scripts reach mDialogClass through the name held in mMethod.
        mWebView.addJavascriptInterface(mDialogClass, mMethod);
        loadPageUrl(mUrl);
    }

    /**
     * 加载页面
     */
    public void loadPageUrl(String url) {
        // The cgid is appended with "&", so a URL ending "?privacy_ver=1" with a cgid of "7" loads
        // as "?privacy_ver=1&cgid=7". An empty cgid leaves the URL unchanged.
        String cgid = CacheHelper.getInstance().getCgid();
        if(!TextUtils.isEmpty(cgid)){
            url = url + "&cgid=" + cgid;
        }else {
            JLog.d(TAG,"cgid is null");
        }
        mWebView.loadUrl(url);
    }

    /**
     * This class only stores the listener and returns it from getListener; none of its own code
     * calls it.
     */
    public void setListener(DialogListener pListener) {
        mListener = pListener;
    }

    public DialogListener getListener() {
        return mListener;
    }

}
