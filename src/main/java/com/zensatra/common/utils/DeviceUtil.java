/*
 * A static lookup of the SIM operator name through TelephonyManager, made with the context passed
 * on each call.
 */
package com.zensatra.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtil {

    //运营商名称
    public static String getOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
    }
}
