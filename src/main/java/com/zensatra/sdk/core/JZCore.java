/*
 * The singleton behind the public SDK calls. Init, login, pay, role reports and exit each build
 * parameters from JZInfo, reach the platform by HTTP POST or a web-page dialog, and report through
 * the SDKListener passed in. Shared state lives in JZInfo (init info, user, login flag) and in
 * mContext, which must be the game Activity before any dialog is shown. Successful init, login and
 * pay, and every level-up report, end in requestPopup with their own popup type. The lifecycle
 * hooks forward an event name to AnalyticsManager.
 */
package com.zensatra.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zensatra.common.log.JLog;
import com.zensatra.common.net.HttpClient;
import com.zensatra.common.net.HttpClientError;
import com.zensatra.common.permissions.XXPermissions;
import com.zensatra.common.utils.CacheHelper;
import com.zensatra.common.utils.JsonHelper;
import com.zensatra.common.utils.Utils;
import com.zensatra.sdk.classes.ToastClass;
import com.zensatra.sdk.entity.InitEntity;
import com.zensatra.sdk.entity.UserEntity;
import com.zensatra.sdk.helper.OAIDSDKHelper;
import com.zensatra.sdk.manager.AnalyticsManager;
import com.zensatra.sdk.manager.PopupManager;
import com.zensatra.sdk.open.PayParams;
import com.zensatra.sdk.open.RoleExtraData;
import com.zensatra.sdk.open.SDKListener;
import com.zensatra.sdk.open.SwitchLoginCallback;
import com.zensatra.sdk.widget.CenterWebViewDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * sdk核心：请求平台，显示登录、支付页面
 */
public class JZCore {
    public static final String TAG = "JZCore";
    private static JZCore instance;
    private Context mAppContext;
    private Context mContext;
    /**
     * Called by switchLogin after the user is cleared and before the login page opens.
     */
    private SwitchLoginCallback mSwitchLoginCallback;

    public static JZCore getInstance() {
        if (instance == null) {
            instance = new JZCore();
        }
        return instance;
    }

    public void setAppContext(Context context) {
        mAppContext = context;
    }

    //游戏的Activity，用于显示对话框
    public void setContext(Context context) {
        mContext = context;
    }

    public void setSwitchLoginCallback(SwitchLoginCallback callback) {
        mSwitchLoginCallback = callback;
    }

    public void init(final SDKListener listener) {
        Map<String, Object> map = gameParams();
        map.put("sdk_ver", JZInfo.getInstance().getChannelInfo().getVer());
        String cgid = CacheHelper.getInstance().getCgid();
        // After a first run, the cached cgid is sent; an empty cache leaves the key out rather
        // than sending it blank.
        if (!TextUtils.isEmpty(cgid)) {
            map.put("cgid", cgid);
        }
        HttpClient.getInstance().httpPost(mContext, JZAPI.API_INIT, sign(map), new HttpClient.HttpResponseListener() {
            @Override
            public void onSucceed(Object data) {
                try {
                    JSONObject json = new JSONObject(data.toString());
                    // optInt returns 0 for a missing status, so such a reply fails with msg, or ""
                    // when msg is absent.
                    if (json.optInt("status") == 200) {
                        // Init info is stored before onInitSuccess, so the listener can already
                        // read it; the popup request follows the callback.
                        JZInfo.getInstance().setInitInfo(JsonHelper.json2bean(json.optString("data"), InitEntity.class));
                        listener.onInitSuccess();
                        requestPopup(PopupManager.POPUP_TYPE_INIT);
                    } else {
                        listener.onInitFail(json.optString("msg"));
                    }
                } catch (Exception e) {
                    // A body that is not JSON ends here with the parser's message.
                    listener.onInitFail(e.getMessage());
                }
            }

            @Override
            public void onFailed(HttpClientError httpClientError) {
                listener.onInitFail(httpClientError.messages);
            }
        });
    }

    public void requestPopup(int num) {
        PopupManager.getInstance().requestActiveData(mContext, num);
    }

    public void login(final SDKListener listener) {
        // The login page gets the plain game params as its query, with no sign. The listener is
        // attached after the dialog is created; the bridge reads it only when the page answers.
        final CenterWebViewDialog dialog = showPage(HttpClient.getAppendUrl(JZAPI.API_LOGIN, gameParams()), CenterWebViewDialog.WEB_TYPE_LOGIN, CenterWebViewDialog.DIALOG_TYPE1);
        dialog.setListener(new DialogListener() {
            @Override
            public void onSuccess(String msg) {
                // The page's message must be UserEntity JSON. The user and login flag are stored,
                // and the dialog dismissed, before onLoginSuccess, so the game sees isLogin true
                // inside the callback.
                UserEntity user = JsonHelper.json2bean(msg, UserEntity.class);
                JZInfo.getInstance().setUserInfo(user);
                JZInfo.getInstance().setIsLogined(true);
                dialog.dismiss();
                listener.onLoginSuccess(user.getUid(), user.getToken());
                requestPopup(PopupManager.POPUP_TYPE_LOGIN);
            }

            @Override
            public void onFail(String msg) {
                // Failure and cancel both become onLoginFail and leave the dialog as it is.
                listener.onLoginFail(msg);
            }

            @Override
            public void onCancel(String msg) {
                listener.onLoginFail(msg);
            }
        });
    }

    public void switchLogin(SDKListener listener) {
        // Clearing the user comes first, so the game's switch callback and the new login page both
        // start from a logged-out state.
        forgetUser();
        if (mSwitchLoginCallback != null) {
            mSwitchLoginCallback.onSwitchLogin();
        }
        login(listener);
    }

    public void logout(SDKListener listener) {
        // Logout only clears local state and reports; no request is made.
        forgetUser();
        listener.onLogout();
    }

    public void pay(PayParams payParams, final SDKListener listener) {
        if (!JZInfo.getInstance().getIsLogined()) {
            listener.onPayFail("请先登录");
            return;
        }
        Map<String, Object> map = gameParams();
        // Safe to read only while logged in: login sets the user and the flag together, and
        // forgetUser clears both together.
        map.put("uid", JZInfo.getInstance().getUserInfo().getUid());
        map.put("order_id", payParams.getOrderId());
        map.put("price", payParams.getPrice());
        map.put("product_name", payParams.getProductName());
        map.put("role_id", payParams.getRoleId());
        map.put("server_id", payParams.getServerId());
        map.put("ext", payParams.getExt());
        // All order fields are signed and sent as the pay page's query string. In the example run,
        // price 600, order id and ext travel with gid and ctype.
        final CenterWebViewDialog dialog = showPage(HttpClient.getAppendUrl(JZAPI.API_PAY, sign(map)), CenterWebViewDialog.WEB_TYPE_IPAYNOW, CenterWebViewDialog.DIALOG_TYPE3);
        dialog.setListener(new DialogListener() {
            @Override
            public void onSuccess(String msg) {
                // The page's success message is taken as the order number and stored on the
                // current user.
                JZInfo.getInstance().getUserInfo().setMhtOrderNo(msg);
                dialog.dismiss();
                listener.onPaySuccess(msg);
                requestPopup(PopupManager.POPUP_TYPE_PAY);
            }

            @Override
            public void onFail(String msg) {
                listener.onPayFail(msg);
            }

            @Override
            public void onCancel(String msg) {
                listener.onPayFail(msg);
            }
        });
    }

    public void exitGame(final SDKListener listener) {
        // Only the positive button reaches onExit. The negative button has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(mContext).setMessage("确定退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onExit();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public void submitGameInfo(RoleExtraData extraData) {
        // Needs a logged-in user, since the role id is written onto the stored user and its uid is
        // sent.
        UserEntity user = JZInfo.getInstance().getUserInfo();
        user.setRoleid(extraData.getRoleId());
        Map<String, Object> map = gameParams();
        map.put("uid", user.getUid());
        map.put("data_type", extraData.getDataType());
        map.put("role_id", extraData.getRoleId());
        map.put("role_name", extraData.getRoleName());
        map.put("role_level", extraData.getRoleLevel());
        map.put("server_id", extraData.getServerId());
        map.put("server_name", extraData.getServerName());
        // The reply is only logged; the game gets no callback for role reports.
        HttpClient.getInstance().httpPost(mContext, JZAPI.API_ROLE, sign(map), new HttpClient.HttpResponseListener() {
            @Override
            public void onSucceed(Object data) {
                JLog.d(TAG, "role:" + data);
            }

            @Override
            public void onFailed(HttpClientError httpClientError) {
                JLog.e(TAG, "role fail: " + httpClientError.messages);
            }
        });
        // The level-up popup is requested right away, without waiting for the role POST to finish.
        if (extraData.getDataType() == RoleExtraData.TYPE_LEVEL_UP) {
            requestPopup(PopupManager.POPUP_TYPE_LEVELUP);
        }
    }

    public String getOaid() {
        return OAIDSDKHelper.getOaid();
    }

    //客服页面
    public void jumpCustomerService() {
        UserEntity user = JZInfo.getInstance().getUserInfo();
        Map<String, Object> map = new HashMap<>();
        map.put("gid", JZInfo.getInstance().getSdkInfo().getGid());
        // Before login the uid is sent as ""; the service URL is unsigned and opened by whatever
        // handles ACTION_VIEW.
        map.put("uid", user == null ? "" : user.getUid());
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpClient.getAppendUrl(JZAPI.API_SERVICE, map))));
    }

    /**
     * Each lifecycle hook only reports its event name; onDestroy also tears down PopupManager.
     */
    public void onStart() {
        AnalyticsManager.onEvent(mContext, "onStart");
    }

    public void onResume() {
        AnalyticsManager.onEvent(mContext, "onResume");
    }

    public void onPause() {
        AnalyticsManager.onEvent(mContext, "onPause");
    }

    public void onStop() {
        AnalyticsManager.onEvent(mContext, "onStop");
    }

    public void onRestart() {
        AnalyticsManager.onEvent(mContext, "onRestart");
    }

    public void onDestroy() {
        AnalyticsManager.onEvent(mContext, "onDestroy");
        PopupManager.getInstance().destroy();
    }

    public void onNewIntent(Intent intent) {
        AnalyticsManager.onEvent(mContext, "onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AnalyticsManager.onEvent(mContext, "onActivityResult");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        AnalyticsManager.onEvent(mContext, "onConfigurationChanged");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AnalyticsManager.onEvent(mContext, "onRestoreInstanceState");
    }

    public void onSaveInstanceState(Bundle outState) {
        AnalyticsManager.onEvent(mContext, "onSaveInstanceState");
    }

    public static boolean hasPermission(Context context, String[] permissions) {
        return XXPermissions.isGranted(context, permissions);
    }

    private Map<String, Object> gameParams() {
        // A fresh map on every call, so each request can add fields without affecting the others.
        Map<String, Object> map = new HashMap<>();
        map.put("gid", JZInfo.getInstance().getSdkInfo().getGid());
        map.put("ctype", JZInfo.getInstance().getChannelInfo().getCtype());
        return map;
    }

    //签名：参数按键排序拼接后加游戏key取MD5
    private Map<String, Object> sign(Map<String, Object> map) {
        // For example, {gid=7, ctype=2} becomes the sorted string "ctype=2&gid=7", then "+" and
        // the game key are appended before the MD5. Values are URL-encoded in this string, and
        // sign is added afterwards, so it is not part of its own input.
        map.put("sign", Utils.encodeToMD5(Utils.formatUrlParam(map, "utf-8", true) + "+" + JZInfo.getInstance().getSdkInfo().getGkey()));
        return map;
    }

    private CenterWebViewDialog showPage(String url, String method, int type) {
        // Casts mContext, so setContext must have received an Activity. Each page gets a new
        // ToastClass bridge.
        Activity activity = (Activity) mContext;
        return CenterWebViewDialog.newInstance(activity, url, ToastClass.getInstance(activity), method, type);
    }

    private void forgetUser() {
        // Clears the user and the login flag together, keeping pay's precondition consistent.
        JZInfo.getInstance().setUserInfo(null);
        JZInfo.getInstance().setIsLogined(false);
    }
}
