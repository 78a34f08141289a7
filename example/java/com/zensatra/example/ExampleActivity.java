/*
 * Shows the game side of the SDK. The launcher inherits the splash flow, and in gotoGame it
 * registers a listener that prints every SDK callback. It then starts SDK initialisation with this
 * activity and two identifying strings.
 */
package com.zensatra.example;

import com.zensatra.sdk.open.JZYXSDK;
import com.zensatra.sdk.open.SDKListener;
import com.zensatra.sdk.open.SplashActivity;

/**
 * What a game writes: its launcher extends SplashActivity, and once the privacy page and the
 * permissions are through, gotoGame() sets the SDK callback and initialises the SDK.
 */
public class ExampleActivity extends SplashActivity {

    @Override
    public void gotoGame() {
        // Each override only prints what it receives, so the console of a run shows the order in
        // which SDK events arrive.
        JZYXSDK.setSDKCallback(new SDKListener() {
            @Override
            public void onInitSuccess() {
                System.out.println("onInitSuccess");
            }

            @Override
            public void onInitFail(String msg) {
                System.out.println("onInitFail " + msg);
            }

            @Override
            public void onLoginSuccess(String uid, String token) {
                System.out.println("onLoginSuccess uid=" + uid + " token=" + token);
            }

            @Override
            public void onLoginFail(String msg) {
                System.out.println("onLoginFail " + msg);
            }

            @Override
            public void onPaySuccess(String orderNo) {
                System.out.println("onPaySuccess " + orderNo);
            }

            @Override
            public void onPayFail(String msg) {
                System.out.println("onPayFail " + msg);
            }

            @Override
            public void onLogout() {
                System.out.println("onLogout");
            }

            @Override
            public void onExit() {
                System.out.println("onExit");
            }
        });
        // The callback is registered on the line before init, so it is already in place when
        // initialisation starts.
        JZYXSDK.init(this, "1001", "example-game-key");
    }
}
