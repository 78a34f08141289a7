/*
 * A singleton over one SharedPreferences file plus read-only device queries. init must run before
 * any other method, since mSp and mContext stay null until then. Writes use apply, so they return
 * before reaching disk but are visible to later reads in the same process. The popup helpers take
 * their keys from the caller, so every popup's counts and dates share one file, separated only by
 * key.
 */
package com.zensatra.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * 本地缓存与设备信息
 */
public class CacheHelper {
    private static CacheHelper instance;
    private Context mContext;
    private SharedPreferences mSp;

    public static CacheHelper getInstance() {
        if (instance == null) {
            instance = new CacheHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        mSp = mContext.getSharedPreferences("jzyx_cache", Context.MODE_PRIVATE);
    }

    public String getCgid() {
        // Returns "" when never stored; JZCore.init treats an empty value as absent and leaves
        // cgid out.
        return mSp.getString("cgid", "");
    }

    public void setCgid(String cgid) {
        mSp.edit().putString("cgid", cgid).apply();
    }

    public void setGgkey(String ggkey) {
        mSp.edit().putString("ggkey", ggkey).apply();
    }

    public int getPopupNum(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public void setPopupNum(String key, int num) {
        mSp.edit().putInt(key, num).apply();
    }

    /**
     * The init variants read and write the same storage as the popup ones; only the key tells them
     * apart.
     */
    public int getInitPopupNum(String key, int defValue) {
        return getPopupNum(key, defValue);
    }

    public void setInitPopupNum(String key, int num) {
        setPopupNum(key, num);
    }

    public String getPopupDate(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void setPopupDate(String key, String date) {
        mSp.edit().putString(key, date).apply();
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getSysOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getScreenSize() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Width comes first, for example "1080*1920".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public String getImei() {
        try {
            // Returns "" when the phone-state permission is missing (SecurityException) or the id
            // is null.
            String imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    //同意隐私协议后才读取ANDROID_ID
    public String getAndroidid() {
        // The gate is the stored string under key "getAndroidId" read through getPopupDate. Only
        // the exact value "true" passes; unset or any other value gives "".
        if (!TextUtils.equals("true", getPopupDate("getAndroidId", ""))) {
            return "";
        }
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
