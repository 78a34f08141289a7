/*
 * The endpoint constants are built once from HOST when the class loads. The system property must
 * be set before first use; later changes are not seen, and the default host applies when it is
 * absent.
 */
package com.zensatra.sdk.core;

/**
 * 平台接口地址，系统属性jz.api.host可指向其他服务器
 */
public class JZAPI {
    public static final String HOST = System.getProperty("jz.api.host", "https://api.zensatra.com");
    public static final String API_INIT = HOST + "/sdk/init";
    public static final String API_POPUP = HOST + "/sdk/popup";
    public static final String API_PRIVACY = HOST + "/sdk/privacy";
    public static final String API_LOGIN = HOST + "/sdk/login";
    public static final String API_PAY = HOST + "/sdk/pay";
    public static final String API_ROLE = HOST + "/sdk/role";
    public static final String API_EVENT = HOST + "/sdk/event";
    public static final String API_SERVICE = HOST + "/sdk/service";
}
