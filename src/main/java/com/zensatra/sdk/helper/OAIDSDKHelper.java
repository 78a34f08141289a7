/*
 * Starts the MdidSdkHelper identifier library through preLoad and keeps the OAID its listener
 * reports. getOaid returns the empty string until a supported, non-null supplier answers.
 * isLibraryLoaded only records that preLoad ran, not that an id arrived.
 */
package com.zensatra.sdk.helper;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * OAID SDK：启动后保存其上报的OAID
 */
public class OAIDSDKHelper {
    private static boolean isLoaded;
    /**
     * Stays empty when the device reports no support or a null supplier.
     */
    private static String sOaid = "";

    public static void preLoad(Context context) {
        // Set before InitSdk, so it is true even if the library call then fails.
        isLoaded = true;
        MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                if (isSupport && supplier != null) {
                    sOaid = supplier.getOAID();
                }
            }
        });
    }

    public static boolean isLibraryLoaded() {
        return isLoaded;
    }

    public static String getOaid() {
        return sOaid;
    }
}
