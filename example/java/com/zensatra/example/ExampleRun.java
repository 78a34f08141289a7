/*
 * Drives the example game end to end under Robolectric. Each step triggers an SDK action, then
 * answers the web page the SDK opened, as a tap would. It fetches the page's result from the
 * server and feeds it into the page's JavaScript bridge. HTTP replies and bridge answers are
 * posted to the main looper, so the helpers poll with waitFor and idle that looper between checks.
 * Every step whose SDK path ends in a popup request is followed by popup(), which clears the popup
 * before the next step.
 */
package com.zensatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zensatra.common.permissions.XXPermissions;
import com.zensatra.common.widget.JZWebView;
import com.zensatra.sdk.classes.CenterDialogClass;
import com.zensatra.sdk.core.JZInfo;
import com.zensatra.sdk.manager.PopupManager;
import com.zensatra.sdk.open.JZYXSDK;
import com.zensatra.sdk.open.RoleExtraData;
import com.zensatra.sdk.open.PayParams;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts ExampleActivity as Android would and plays the user's part against the platform server
 * (python3 stubs/server.py): the taps on the web pages reach the SDK through the pages' bridges.
 * Run: mvn -B -ntp test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * The running activity; every fragment lookup below goes through its FragmentManager.
     */
    private ExampleActivity game;

    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, so the splash flow and its
        // first dialog begin here.
        game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        bridge("initdlg").onSuccess("2"); // 同意
        // The permission request is pending once the headless fragment tagged XXPermissions.TAG is
        // attached.
        waitFor(() -> fragment(XXPermissions.TAG) != null);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Granting in the shadow application first makes later checkSelfPermission calls pass. The
        // result below then mimics the system answer: new int[3] is all PERMISSION_GRANTED (0), so
        // PermissionFragment finds nothing denied and calls hasPermission with isAll true.
        shadowOf(game.getApplication()).grantPermissions(permissions);
        fragment(XXPermissions.TAG).onRequestPermissionsResult(1, permissions, new int[3]);
        // Init is complete once JZInfo holds the init info, which JZCore.init stores only for a
        // status-200 reply.
        waitFor(() -> JZInfo.getInstance().getInitInfo() != null);
        popup();

        JZYXSDK.login();
        // The page's result is passed to the bridge's onSuccess. In JZCore.login that becomes the
        // UserEntity JSON, so the login flag is set before the listener runs.
        bridge("login").onSuccess(answer(page("login") + "&username=player1", "login.onSuccess"));
        waitFor(JZYXSDK::isLogin);
        popup();

        // A level-up report is the one case in which JZCore.submitGameInfo also requests a popup,
        // hence the popup() call after it.
        RoleExtraData role = new RoleExtraData();
        role.setDataType(RoleExtraData.TYPE_LEVEL_UP);
        role.setRoleId("r1");
        JZYXSDK.submitExtraData(role);
        popup();

        PayParams pay = new PayParams();
        pay.setOrderId("game-order-1");
        pay.setPrice(600);
        pay.setProductName("60钻石");
        pay.setRoleId("r1");
        pay.setServerId("s1");
        pay.setExt("ext");
        JZYXSDK.pay(pay);
        // The pay page's result reaches JZCore.pay as the order number, which is stored on the
        // user before onPaySuccess.
        bridge("ipaynow").onSuccess(answer(page("ipaynow") + "&confirm=1", "ipaynow.onSuccess"));
        popup();

        JZYXSDK.gameExit();
        // Presses the positive button of the newest AlertDialog, then idles the main looper so any
        // work posted by the click runs before the method ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("oaid " + JZYXSDK.getOaid());
    }

    private Fragment fragment(String tag) {
        return game.getFragmentManager().findFragmentByTag(tag);
    }

    private ShadowWebView web(View view) {
        // Accepts either the web view itself or a container whose first child is one. The inner
        // view is cast to the platform WebView so Robolectric's shadow can report loaded URLs and
        // registered interfaces.
        JZWebView web = (JZWebView) (view instanceof JZWebView ? view : ((ViewGroup) view).getChildAt(0));
        return shadowOf((android.webkit.WebView) web.getView());
    }

    private CenterDialogClass bridge(String name) {
        // Blocks until a CenterWebViewDialog fragment is attached, then returns the bridge object
        // the page registered under the given name.
        waitFor(() -> fragment("CenterWebViewDialog") != null);
        return (CenterDialogClass) web(fragment("CenterWebViewDialog").getView()).getJavascriptInterface(name);
    }

    private String page(String name) {
        // The URL last loaded into the dialog's web view. Callers append form fields to it to
        // request the page that a submit would return.
        String url = web(fragment("CenterWebViewDialog").getView()).getLastLoadedUrl();
        System.out.println(name + " page " + url);
        return url;
    }

    //打开页面上按钮提交后的页面，取出它交给桥的结果
    private static String answer(String url, String call) throws Exception {
        // The \A delimiter makes the scanner return the whole response as one token.
        String page = new Scanner(new URL(url).openStream(), "utf-8").useDelimiter("\\A").next();
        // Captures everything between the first "(" after the call name and the last ")" on that
        // line. For a page holding login.onSuccess("{\"uid\":\"1\"}"), the group is the quoted
        // literal; wrapping it in [ ] and reading element 0 with JSONArray gives the unescaped
        // string {"uid":"1"}.
        Matcher m = Pattern.compile(Pattern.quote(call) + "\\((.*)\\)").matcher(page);
        m.find();
        return new JSONArray("[" + m.group(1) + "]").getString(0);
    }

    //等到活动弹窗出现，打印其地址后关闭
    private void popup() {
        // Popups come from an HTTP round trip, so this polls until the fragment tagged
        // POPUP_DIALOG_MARK appears.
        waitFor(() -> fragment(PopupManager.POPUP_DIALOG_MARK) != null);
        DialogFragment dialog = (DialogFragment) fragment(PopupManager.POPUP_DIALOG_MARK);
        System.out.println("popup " + web(dialog.getView()).getLastLoadedUrl());
        dialog.dismiss();
        // Idling after dismiss runs the fragment removal, so the next waitFor for a popup cannot
        // find this one again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 checks with a 10 ms sleep each, roughly five seconds plus idle time. Each pass
        // idles the main looper so posted callbacks can change the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One final check after the loop distinguishes "became true on the last pass" from a real
        // timeout.
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("timed out");
        }
    }
}
