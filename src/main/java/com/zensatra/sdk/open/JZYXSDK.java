/*
 * Static entry point a game calls to use the SDK. A listener must be set with setSDKCallback
 * first. init then checks runtime permissions, and doInit stores the game id and key and builds
 * channel info from the META-INF "data" JSON before handing the listener to JZCore. Account,
 * payment, exit and lifecycle calls forward to the JZCore singleton, and most account calls refuse
 * to run without a listener. The permission helpers wrap XXPermissions and pass results to a
 * caller's listener.
 */
package com.zensatra.sdk.open;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.zensatra.common.log.JLog;
import com.zensatra.common.permissions.OnPermission;
import com.zensatra.common.permissions.XXPermissions;
import com.zensatra.common.utils.CacheHelper;
import com.zensatra.common.utils.FileUtil;
import com.zensatra.sdk.core.JZCore;
import com.zensatra.sdk.core.JZInfo;
import com.zensatra.sdk.entity.ChannelEntity;
import com.zensatra.sdk.entity.SDKEntity;
import com.zensatra.sdk.manager.AnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * sdk对外接口
 */
public class JZYXSDK {
    public static final String TAG = "JZYXSDK";
    private volatile static JZYXSDK instance;
    /**
     * Channel taken from the analytics plugin data; once set it stays for the process and
     * overrides the ctype from the channel file.
     */
    private static String mPluginChannel;
    private static SDKListener mlistener;
    /**
     * Context from the last init, or from the first permission helper call when init has not run;
     * doInit reads this field, not its own parameter.
     */
    private static Context sContext;

    /**
     * 初始化 直接调用
     *
     * @param context 当前Activity
     * @param gameId  游戏id
     * @param gameKey 游戏key
     */
    public static void init(Context context, String gameId, String gameKey) {
        // Debug logging is off by default.
        init(context, gameId, gameKey, false);
    }


    /**
     * 初始化
     *
     * @param context 当前Activity
     * @param gameId  游戏id
     * @param gameKey 游戏key
     */
    public static void init(final Context context, final String gameId, final String gameKey, final boolean isDebug) {
        // Without a listener there is nowhere to report the result, so init stops after logging.
        if (mlistener == null) {
            JLog.e(TAG, "setSDKCallback pls");
            return;
        }
        sContext = context;
        JLog.setContext(context);
        JLog.setLogOn(isDebug);

        //判断是否获取权限
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        final List<String> mustPerssions = new ArrayList<>();
        // Permissions are requested only while isMandatory is true and at least one of the three
        // is missing. The context must then be an Activity, and getApplication must be non-null,
        // so JZYXApplication.onCreate must have run.
        if (JZYXApplication.getApplication().isMandatory() && !hasPermission(context, permissions)) {
            XXPermissions.with((Activity) context)
                    .permission(permissions)
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // Init continues only when every requested permission was granted; a
                            // partial grant reports failure.
                            if (isAll) {
                                doInit(context, gameId, gameKey, isDebug);
                            } else {
                                mlistener.onInitFail("未获取到授权，初始化失败");
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            if (denied.containsAll(mustPerssions)) {
                                mlistener.onInitFail("未获取到授权，初始化失败");
                            }
                        }
                    });
        } else {
            doInit(context, gameId, gameKey, isDebug);
        }
    }

    private static void doInit(final Context context, final String gameId, final String gameKey, final boolean isDebug) {
        try {
            JZCore.getInstance().setContext(sContext);
            //获取数据
            if (JZInfo.getInstance().getSdkInfo() == null) {
                SDKEntity sdkEntity = new SDKEntity();
                sdkEntity.setGid(gameId);
                sdkEntity.setGkey(gameKey);
                JZInfo.getInstance().setSdkInfo(sdkEntity);
            }
            String channelStr = FileUtil.getMetaInfStr(sContext, "data");
            // A non-empty channel value in the analytics plugin data takes priority over both the
            // default and the file's ctype.
            HashMap<String,String> pluginMap = AnalyticsManager.getData(sContext);
            if(null != pluginMap && !pluginMap.isEmpty() && !TextUtils.isEmpty(pluginMap.get("channel"))) {
                mPluginChannel =  pluginMap.get("channel");
            }

            // Without channel data, defaults are used: ctype "own" unless a plugin channel exists,
            // version "1.1" and ts "0", and cgid and ggkey are cleared.
            if (TextUtils.isEmpty(channelStr)) {
                ChannelEntity channelEntity = new ChannelEntity();
                if (TextUtils.isEmpty(mPluginChannel)) {
                    channelEntity.setCtype("own");
                } else {
                    channelEntity.setCtype(mPluginChannel);
                }
                channelEntity.setAdvertData("");
                channelEntity.setVer("1.1");
                channelEntity.setTs("0");
                JZInfo.getInstance().setChannelInfo(channelEntity);
                CacheHelper.getInstance().setCgid("");
                CacheHelper.getInstance().setGgkey("");
            } else {
                JSONObject channelJson = new JSONObject(channelStr);
                ChannelEntity channelEntity = new ChannelEntity();

                if (TextUtils.isEmpty(mPluginChannel)) {
                    channelEntity.setCtype(channelJson.optString("ctype"));
                } else {
                    //使用插件方配置的渠道
                    channelEntity.setCtype(mPluginChannel);
                }

                channelEntity.setAdvertData(channelJson.optString("advert_data"));
                channelEntity.setVer(channelJson.optString("sdkver"));
                channelEntity.setTs(channelJson.optString("ts"));
                channelEntity.setGos(channelJson.optString("os"));
                JZInfo.getInstance().setChannelInfo(channelEntity);
                //判断cgid字段的值是否和ggid相同，相同为空，否则使用cgid，没有cgid为空
                if (channelJson.has("cgid")) {//有cgid字段的处理
                    String ggid = channelJson.optString("ggid");
                    String cgid = channelJson.optString("cgid");
                    if (TextUtils.equals(ggid, cgid)) {
                        CacheHelper.getInstance().setCgid("");
                    } else {
                        CacheHelper.getInstance().setCgid(cgid);
                    }
                } else {
                    CacheHelper.getInstance().setCgid("");
                }
                CacheHelper.getInstance().setGgkey(channelJson.optString("ggkey"));
            }
        } catch (Exception e) {
            // A JSON error is logged and can leave channel info only partly set; JZCore.init below
            // is still called.
            JLog.e(TAG, "Json fail: " + e.getMessage());
        }
        JZCore.getInstance().init(mlistener);
    }

    /**
     * sdk的回调，必须在初始化init前调用
     */
    public static void setSDKCallback(SDKListener listener) {
        // Must be set before init, login, switchLogin, pay, logout and gameExit, which otherwise
        // log and return.
        mlistener = listener;
    }

    /**
     * 设置切换账号回调
     */
    public static void setSwitchLoginCallback(SwitchLoginCallback listener) {
        JZCore.getInstance().setSwitchLoginCallback(listener);
    }

    /**
     * 生命周期 直接调用
     */
    public static void onPause(Context context) {
        // Lifecycle forwarders ignore their context argument, and each passes the call to the
        // matching JZCore method.
        JZCore.getInstance().onPause();

    }

    public static void onResume(Context context) {
        JZCore.getInstance().onResume();
    }

    public static void onDestroy(Context context) {
        JZCore.getInstance().onDestroy();
    }

    public static void onRestart(Context context) {
        JZCore.getInstance().onRestart();
    }

    public static void onStop(Context context) {
        JZCore.getInstance().onStop();
    }

    public static void onStart(Context context) {
        JZCore.getInstance().onStart();
    }


    public static void onNewIntent(Intent intent) {
        JZCore.getInstance().onNewIntent(intent);
    }

    /**
     * 在Activity的onActivityResult中调用
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        JZCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        JZCore.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        JZCore.getInstance().onRestoreInstanceState(savedInstanceState);
    }

    public static void onSaveInstanceState(Bundle outState) {
        JZCore.getInstance().onSaveInstanceState(outState);
    }


    /**
     * 调用登陆 直接调用
     */
    public static void login() {
        if (mlistener == null) {
            JLog.e(TAG, "setSDKCallback pls");
            return;
        }
        JZCore.getInstance().login(mlistener);
    }

    /**
     * 是否登录
     */
    public static boolean isLogin(){
        // Reads the login flag kept by JZInfo; no listener is needed.
        return JZInfo.getInstance().getIsLogined();
    }


    /**
     * 调用切换登陆
     */
    public static void switchLogin() {
        if (mlistener == null) {
            JLog.e(TAG, "setSDKCallback pls");
            return;
        }
        JZCore.getInstance().switchLogin(mlistener);
    }


    /**
     * 调用支付，在游戏道具商店的充值按钮里调用
     *
     * @param payParams 支付所需参数
     */
    public static void pay(PayParams payParams) {
        if (mlistener == null) {
            JLog.e(TAG, "setSDKCallback pls");
            return;
        }
        JZCore.getInstance().pay(payParams, mlistener);

    }

    //调用注销
    public static void logout() {
        if (mlistener == null) {
            JLog.e(TAG, "setSDKCallback pls");
            return;
        }
        JZCore.getInstance().logout(mlistener);

    }

    public static void gameExit() {
        if (mlistener == null) {
            JLog.e(TAG, "setSDKCallback pls");
            return;
        }
        JZCore.getInstance().exitGame(mlistener);

    }

    public static void submitExtraData(RoleExtraData extraData){
        // Unlike login or pay, this call and the ones below it run without checking for a
        // listener.
        JZCore.getInstance().submitGameInfo(extraData);
    }

    public static String getOaid(){
        return JZCore.getInstance().getOaid();
    }

    public static void jumpService(){
        JZCore.getInstance().jumpCustomerService();
    }

    /**
     * 判断是否授权
     * @param context 上下文
     * @param permissions 权限列表
     * @return 是否授权
     */
    public static boolean hasPermission(Context context, String[] permissions){
        // Keeps the first context seen when init has not set one yet.
        if(sContext == null){
            sContext = context;
        }
        return JZCore.hasPermission(context, permissions);
    }

    /**
     * 获取权限
     * @param activity 上下文
     * @param permissions 权限列表
     * @param callback 是否授权回调
     */
    public static void getPermission(Activity activity,String[] permissions, IPermissionListener callback){
        // Public name for showPermisstionDialog; the activity is used to run the permission
        // request.
        showPermisstionDialog(activity, permissions, callback);
    }


    //申请权限，结果转发给回调
    private static void showPermisstionDialog(Context context, String[] permissions, IPermissionListener listener){
        if(sContext == null){
            sContext = context;
        }
        // context must be an Activity. Both outcomes are passed unchanged to the caller's
        // listener, which must be non-null by the time a result arrives.
        XXPermissions.with((Activity) context)
                .permission(permissions)
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        listener.hasPermission(granted, isAll);
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        listener.noPermission(denied, quick);
                    }
                });
    }
}
