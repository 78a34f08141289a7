/*
 * Callbacks the SDK makes to the game for init, login, payment, logout and exit. Each failure
 * carries a message text.
 */
package com.zensatra.sdk.open;

/**
 * sdk回调
 */
public interface SDKListener {
    void onInitSuccess();

    void onInitFail(String msg);

    void onLoginSuccess(String uid, String token);

    void onLoginFail(String msg);

    void onPaySuccess(String orderNo);

    void onPayFail(String msg);

    void onLogout();

    void onExit();
}
