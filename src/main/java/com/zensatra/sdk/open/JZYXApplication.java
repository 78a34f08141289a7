/*
 * Application subclass that, when the process starts, preloads the OAID helper, reports the start
 * to analytics and prepares the X5 web core before storing itself for the static getter.
 * isMandatory reads the packaged channel data to decide whether JZYXSDK.init must ask for
 * permissions.
 */
package com.zensatra.sdk.open;

import android.app.Application;
import android.text.TextUtils;

import com.zensatra.common.utils.FileUtil;
import com.zensatra.common.utils.Utils;
import com.zensatra.sdk.core.JZCore;
import com.zensatra.sdk.core.JZInfo;
import com.zensatra.sdk.helper.OAIDSDKHelper;
import com.zensatra.sdk.manager.AnalyticsManager;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import org.json.JSONObject;

public class JZYXApplication extends Application {

    /**
     * Set only at the end of onCreate, so getApplication returns null until onCreate has finished.
     */
    private static JZYXApplication instance;

    public static JZYXApplication getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String analyticsData = "";
        //OAID SDK预加载
        OAIDSDKHelper.preLoad(this);
        HashMap<String, Object> amap = new HashMap<>();
        // With an empty analyticsData, analytics is told that analytics_data is the string "null";
        // otherwise the decoded value is also handed to the core and info singletons.
        if (!TextUtils.isEmpty(analyticsData)) {
            String params = Utils.decodeToString(analyticsData);//解码参数
            JZCore.getInstance().setAppContext(this);
            JZInfo.getInstance().setAppParams(params);
            amap.put("analytics_data", params);
            AnalyticsManager.getInstance(this);
            AnalyticsManager.ApplicationOnCreate(this, amap);
        } else {
            amap.put("analytics_data", "null");
            AnalyticsManager.getInstance(this);
            AnalyticsManager.ApplicationOnCreate(this, amap);
        }

        //x5内核初始化回调
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
            }

            @Override
            public void onCoreInitFinished() {
            }
        };

        //非Wi-Fi也进行预下载
        QbSdk.setDownloadWithoutWifi(true);
        //x5内核初始化接口
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(getApplicationContext(), cb);

        instance = this;
    }

    //是否需要强制获取权限
    public boolean isMandatory() {
        // Reads the JSON in the META-INF "data" entry. Returns false only when its agreement field
        // equals "force", and true when the entry is missing, holds another value or fails to
        // parse.
        try {
            String channelStr = FileUtil.getMetaInfStr(this, "data");
            if (!TextUtils.isEmpty(channelStr)) {
                JSONObject channelJson = new JSONObject(channelStr);
                if (channelJson.has("agreement") && TextUtils.equals("force", channelJson.optString("agreement"))) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
