/*
 * Runs the SDK's public calls under Robolectric against a local HttpServer bound to JZAPI.HOST's
 * host and port. The server records each request path with its decoded body and answers from a
 * per-path map. Every callback interface is replaced by a proxy that appends the method name and
 * arguments to one shared list, so tests assert on calls as strings. Helpers drive the splash
 * privacy dialog, permission answers, login and payment through the web dialog's JavaScript
 * bridges. They poll the main looper until the expected requests or dialogs appear. Before each
 * test the callback, login state, init info and recorded traffic are reset.
 */
package com.zensatra.sdk.open;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.zensatra.common.permissions.XXPermissions;
import com.zensatra.common.widget.JZWebView;
import com.zensatra.sdk.classes.CenterDialogClass;
import com.zensatra.sdk.core.JZAPI;
import com.zensatra.sdk.core.JZCore;
import com.zensatra.sdk.core.JZInfo;
import com.zensatra.sdk.manager.PopupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The SDK's jobs as a game runs them; the platform's answers are served here on jz.api.host.
 */
@RunWith(RobolectricTestRunner.class)
public class JZYXSDKTest {
    /**
     * answerPermissions gives its results in this same order: phone, write storage, read storage.
     */
    static final String[] PERMISSIONS = {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    static final String DIALOG = "CenterWebViewDialog";
    /**
     * Written by the server thread and read by the test thread, hence the concurrent lists and
     * map.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Answer body by request path; a path with no entry gets {"status":200}.
     */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Each proxy call appends "name" or "name[args]", for example onLoginSuccess[42, t1].
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static HttpServer server;
    /**
     * Activities started by one test, destroyed after it so they do not outlive the test.
     */
    final List<ActivityController<Game>> games = new ArrayList<>();

    /**
     * Splash activity whose gotoGame only counts, so a test sees when the splash flow handed over
     * to the game.
     */
    public static class Game extends SplashActivity {
        int started;

        @Override
        public void gotoGame() {
            started++;
        }
    }

    @BeforeClass
    public static void serve() throws Exception {
        URI host = URI.create(JZAPI.HOST);
        // Bound to the SDK's own host and port, so the SDK's URLs reach this server unchanged. A
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is URL-decoded, so asserts can search plain text such as role_id=r1 or an
            // event's JSON params.
            requests.add(path + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            byte[] answer = answers.getOrDefault(path, "{\"status\":200}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void reset() {
        JZYXSDK.setSDKCallback(record(SDKListener.class));
        // Runs with the recorder set; its onLogout entry is then removed by calls.clear below.
        JZYXSDK.logout();
        // Dropping init info makes every test initialize again.
        JZInfo.getInstance().setInitInfo(null);
        requests.clear();
        answers.clear();
        // By default the popup answer is an empty list, so popups appear only where a test sets
        // its own answer.
        answers.put("/sdk/popup", "{\"status\":200,\"data\":[]}");
        calls.clear();
    }

    @After
    public void close() {
        for (ActivityController<Game> game : games) {
            game.destroy();
        }
    }

    @Test
    public void splashAsksPrivacyOnFirstRunOnly() {
        // Sets the Android id so the PreInit event can be checked for it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        grant();
        Game game = start();
        // With permissions already granted, the first splash shows only the privacy page.
        assertEquals(JZAPI.API_PRIVACY, web(game, DIALOG).getLastLoadedUrl());
        // Answering "2" through the initdlg bridge leads on to the game, so started becomes 1.
        bridge(game, "initdlg").onSuccess("2");
        idle();
        assertEquals(1, game.started);
        assertTrue(awaitRequest("/sdk/event", "event=PreInit").contains("\"androidid\":\"a1\""));
        // A second splash in the same app shows no privacy dialog and goes straight on: started is
        // 1 for the new activity too.
        Game again = start();
        assertEquals(1, again.started);
        assertNull(again.getFragmentManager().findFragmentByTag(DIALOG));
    }

    @Test
    public void declineInNonMandatoryModeGoesOnToPermissions() throws Exception {
        JZYXApplication app = JZYXApplication.getApplication();
        // With no channel data, and with agreement ask, isMandatory stays true; only agreement
        // force turns it off.
        assertTrue(app.isMandatory());
        channel("{\"agreement\":\"ask\"}");
        assertTrue(app.isMandatory());
        channel("{\"agreement\":\"force\"}");
        assertFalse(app.isMandatory());
        Game game = start();
        // In this mode the privacy URL carries privacy_ver=1.
        assertEquals(JZAPI.API_PRIVACY + "?privacy_ver=1", web(game, DIALOG).getLastLoadedUrl());
        // Answering "1" still leads to the permission request, and denying all three still starts
        // the game.
        bridge(game, "initdlg").onSuccess("1");
        idle();
        answerPermissions(game, -1, -1, -1);
        assertEquals(1, game.started);
    }

    @Test
    public void deniedPermissionsShowHintUntilGrantedInSettings() {
        Game game = start();
        bridge(game, "initdlg").onSuccess("2");
        idle();
        // Phone and write storage are denied and read storage is granted, since -1 means denied
        // and 0 granted.
        answerPermissions(game, -1, -1, 0);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(hint);
        int text = game.getResources().getIdentifier("common_permission", "string", game.getPackageName());
        assertEquals("授权提醒", shadow.getTitle());
        // The hint names each permission group once, in the order of the denied list: phone then
        // storage here, storage then phone when the storage entries come first.
        assertEquals(game.getString(text, "电话权限、存储权限 "), shadow.getMessage());
        assertEquals(game.getString(text, "存储权限、电话权限 "), game.getPermissionHint(game, Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE)));
        assertEquals(0, game.started);
        // The positive button opens the app's details settings for a result.
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        grant();
        // Returning from settings with every permission granted resumes the flow and starts the
        // game.
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, game.started);
    }

    @Test
    public void initSendsChannelAndAnswersCallback() throws Exception {
        Game game = passSplash();
        // An init made while no listener is set. The asserts below find one init callback and one
        // /sdk/init request in all.
        JZYXSDK.setSDKCallback(null);
        JZYXSDK.init(game, "1001", "key");
        JZYXSDK.setSDKCallback(record(SDKListener.class));
        // cgid differs from ggid here, so the request carries cgid=55, and sdk_ver is taken from
        // the channel's sdkver.
        channel("{\"ctype\":\"hw\",\"sdkver\":\"2.0\",\"cgid\":\"55\",\"ggid\":\"9\"}");
        // A non-200 status reaches onInitFail with the msg text.
        init(game, "{\"status\":404,\"msg\":\"unknown game\"}");
        assertEquals("[onInitFail[unknown game]]", calls.toString());
        String init = awaitRequest("/sdk/init", "ctype=hw");
        assertTrue(init.contains("gid=1001") && init.contains("sdk_ver=2.0") && init.contains("cgid=55") && init.contains("sign="));
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/sdk/init")).count());

        // When cgid equals ggid, the next init request leaves cgid out.
        channel("{\"ctype\":\"hw\",\"cgid\":\"9\",\"ggid\":\"9\"}");
        calls.clear();
        requests.clear();
        init(game, initOk("000000", 0));
        assertEquals("[onInitSuccess]", calls.toString());
        assertFalse(awaitRequest("/sdk/init", "ctype=hw").contains("cgid"));
        // The data of a successful answer is stored as the init info.
        assertEquals("000000", JZInfo.getInstance().getInitInfo().getTip_status());
    }

    @Test
    public void popupsFollowSwitchCountAndDate() {
        Game game = passSplash();
        // times "2" with times_ways 0: init shows the popup once, one more INIT request shows it
        // again, and a third shows nothing.
        answers.put("/sdk/popup", popups("2", 0, "2026-12-17"));
        init(game, initOk("000001", 0));
        assertTrue(popupShown(game));
        assertTrue(popup(game, PopupManager.POPUP_TYPE_INIT));
        assertFalse(popup(game, PopupManager.POPUP_TYPE_INIT));
        assertFalse(popup(game, PopupManager.POPUP_TYPE_XT));
        // With this init's tip_status, an XT request does not even reach the server.
        assertNull(find("/sdk/popup", "event_name=xt"));

        // New data with times "1" and times_ways 1 shows once for its date, and once more when the
        // date changes.
        answers.put("/sdk/popup", popups("1", 1, "2026-12-17"));
        assertTrue(popup(game, PopupManager.POPUP_TYPE_INIT));
        assertFalse(popup(game, PopupManager.POPUP_TYPE_INIT));
        answers.put("/sdk/popup", popups("1", 1, "2026-12-18"));
        assertTrue(popup(game, PopupManager.POPUP_TYPE_INIT));
        //a new day with two popups, 75 then 71: both show
        String day = popups("1", 1, "2026-12-19");
        // substring(22) drops the {"status":200,"data":[ prefix, so the list gets the template 71
        // entry followed by a copy with template 75.
        answers.put("/sdk/popup", day.replace("]}", "," + day.substring(22).replace("\"71\"", "\"75\"")));
        // One INIT request brings both: the second appears after the first is dismissed.
        assertTrue(popup(game, PopupManager.POPUP_TYPE_INIT));
        assertTrue(popupShown(game));
    }

    @Test
    public void loginSwitchLoginAndLogout() {
        Game game = passSplash();
        answers.put("/sdk/popup", popups("0", 0, "2026-12-18"));
        // reg_popup is 5 here; after login, both a reg and a login popup request go out.
        init(game, initOk("000110", 5));
        login(game);
        // Index 0 holds onInitSuccess from init.
        assertEquals("onLoginSuccess[42, t1]", calls.get(1));
        assertTrue(JZYXSDK.isLogin());
        awaitRequest("/sdk/popup", "event_name=reg");
        assertTrue(awaitRequest("/sdk/popup", "event_name=login").contains("uid=42"));
        assertTrue(await(() -> game.getFragmentManager().findFragmentByTag(PopupManager.POPUP_DIALOG_MARK) != null));
        String url = web(game, PopupManager.POPUP_DIALOG_MARK).getLastLoadedUrl();
        // Game, user and channel parameters are appended to the popup url, with the redirect text
        // last.
        for (String part : new String[]{"gid=1001", "uid=42", "username=ann", "token=t1", "ctype=own", "sdk_ver=1.1.9.08"}) {
            assertTrue(url, url.contains(part));
        }
        assertTrue(url, url.startsWith(JZAPI.HOST + "/notice?id=1&") && url.endsWith("&page=gift"));

        JZYXSDK.setSwitchLoginCallback(record(SwitchLoginCallback.class));
        // The switch callback fires, the login is cleared and the login page opens in the center
        // dialog.
        JZYXSDK.switchLogin();
        idle();
        assertTrue(calls.contains("onSwitchLogin"));
        assertFalse(JZYXSDK.isLogin());
        assertTrue(web(game, DIALOG).getLastLoadedUrl().startsWith(JZAPI.API_LOGIN));
        JZYXSDK.logout();
        assertEquals("onLogout", calls.get(calls.size() - 1));
    }

    @Test
    public void payNeedsLoginAndReportsOrder() {
        Game game = passSplash();
        init(game, initOk("010000", 0));
        PayParams params = new PayParams();
        params.setOrderId("o1");
        params.setPrice(600);
        JZYXSDK.pay(params);
        // Before login, pay fails at once with the login-required message; index 0 is
        // onInitSuccess.
        assertEquals("onPayFail[请先登录]", calls.get(1));
        login(game);
        JZYXSDK.pay(params);
        idle();
        String url = web(game, DIALOG).getLastLoadedUrl();
        assertTrue(url, url.startsWith(JZAPI.API_PAY) && url.contains("order_id=o1") && url.contains("price=600") && url.contains("uid=42"));
        // The ipaynow bridge reports a platform order number that reaches onPaySuccess and, as
        // order_id, the pay popup request.
        bridge(game, "ipaynow").onSuccess("P9");
        idle();
        assertTrue(calls.contains("onPaySuccess[P9]"));
        assertTrue(awaitRequest("/sdk/popup", "event_name=pay").contains("order_id=P9"));
    }

    @Test
    public void levelUpSendsRoleAndAsksPopups() {
        Game game = passSplash();
        init(game, initOk("001000", 0));
        login(game);
        RoleExtraData role = new RoleExtraData();
        role.setDataType(RoleExtraData.TYPE_LEVEL_UP);
        role.setRoleId("r1");
        JZYXSDK.submitExtraData(role);
        // The role goes to /sdk/role with the user's uid, and a levelup popup request carries the
        // role id.
        assertTrue(awaitRequest("/sdk/role", "role_id=r1").contains("uid=42"));
        assertTrue(awaitRequest("/sdk/popup", "event_name=levelup").contains("role_id=r1"));
    }

    @Test
    public void exitOaidAndCustomerService() {
        Game game = passSplash();
        init(game, initOk("000000", 0));
        JZYXSDK.gameExit();
        // Confirming the exit dialog leads to onExit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(calls.contains("onExit"));
        assertFalse(JZYXSDK.getOaid().isEmpty());
        login(game);
        // jumpService starts an activity whose data URL is the service page with gid and uid.
        JZYXSDK.jumpService();
        String page = shadowOf(game).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith(JZAPI.API_SERVICE) && page.contains("gid=1001") && page.contains("uid=42"));
    }

    @Test
    public void permissionAnswersReachListener() {
        Game game = start();
        // start() grants nothing, so the check fails.
        assertFalse(JZYXSDK.hasPermission(game, PERMISSIONS));
        JZYXSDK.getPermission(game, PERMISSIONS, record(IPermissionListener.class));
        idle();
        // Only the phone permission is denied; the listener gets noPermission with that one and
        // true.
        answerPermissions(game, -1, 0, 0);
        assertEquals("noPermission[[" + READ_PHONE_STATE + "], true]", calls.get(0));
        grant();
        assertTrue(JZYXSDK.hasPermission(game, PERMISSIONS));
        // With all granted, the answer arrives without idling: hasPermission with every permission
        // and true.
        JZYXSDK.getPermission(game, PERMISSIONS, record(IPermissionListener.class));
        assertEquals("hasPermission[" + Arrays.toString(PERMISSIONS) + ", true]", calls.get(1));
    }

    @Test
    public void lifecycleReportsEventsAndDestroyDropsPopups() {
        // The application context is enough for onPause to post an onPause event.
        JZYXSDK.onPause(RuntimeEnvironment.getApplication());
        awaitRequest("/sdk/event", "event=onPause");
        PopupManager popups = PopupManager.getInstance();
        JZYXSDK.onDestroy(RuntimeEnvironment.getApplication());
        // onDestroy drops the PopupManager singleton, so the next getInstance builds a new one.
        assertNotSame(popups, PopupManager.getInstance());
    }

    Game start() {
        // setup() runs create, start, resume and visible, so the splash flow starts at once.
        games.add(Robolectric.buildActivity(Game.class).setup());
        return games.get(games.size() - 1).get();
    }

    Game passSplash() {
        // Granted first, so accepting privacy goes straight to the game.
        grant();
        Game game = start();
        bridge(game, "initdlg").onSuccess("2");
        idle();
        return game;
    }

    static void init(Game game, String answer) {
        answers.put("/sdk/init", answer);
        JZYXSDK.init(game, "1001", "key");
        // Waits for any callback; tests then read calls knowing the init result comes first.
        assertTrue(await(() -> !calls.isEmpty()));
    }

    static void login(Game game) {
        JZYXSDK.login();
        idle();
        // The bridge answer carries uid 42, username ann and token t1, which later appear in
        // callbacks and URLs.
        bridge(game, "login").onSuccess("{\"uid\":\"42\",\"username\":\"ann\",\"token\":\"t1\"}");
        idle();
    }

    static String initOk(String tipStatus, int regPopup) {
        // reg_popup is a JSON number and tip_status a string, matching InitEntity's field types.
        return "{\"status\":200,\"data\":{\"gid\":\"1001\",\"tip_status\":\"" + tipStatus + "\",\"popups_template_id\":\"7\",\"reg_popup\":" + regPopup + "}}";
    }

    static String popups(String times, int timesWays, String date) {
        // One shown popup, template 71, whose page is on this test server at /notice?id=1, with
        // redirect page=gift.
        return "{\"status\":200,\"data\":[{\"is_show\":true,\"times\":\"" + times + "\",\"times_ways\":" + timesWays + ",\"date\":\"" + date
                + "\",\"template_id\":\"71\",\"url\":\"" + JZAPI.HOST + "/notice?id=1\",\"redirect\":\"page=gift\",\"cancelable\":true}]}";
    }

    //requests a popup; true when one shows (it is then closed)
    static boolean popup(Game game, int num) {
        JZCore.getInstance().requestPopup(num);
        return popupShown(game);
    }

    static boolean popupShown(Game game) {
        DialogFragment[] shown = new DialogFragment[1];
        // The array slot lets the lambda hand back the fragment it found; false when none appears
        // within await's tries.
        if (!await(() -> (shown[0] = (DialogFragment) game.getFragmentManager().findFragmentByTag(PopupManager.POPUP_DIALOG_MARK)) != null)) {
            return false;
        }
        // Dismissed, so the next check starts with no popup on screen.
        shown[0].dismiss();
        idle();
        return true;
    }

    static void channel(String json) throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        apk.deleteOnExit();
        // A zip holding only META-INF/data; setting sourceDir to it makes this the app's channel
        // data.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/data"));
            zip.write(json.getBytes(UTF_8));
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    //the system's answer to the permission request
    static void answerPermissions(Game game, int... results) {
        // Results follow the PERMISSIONS order, with 0 for granted and -1 for denied.
        game.getFragmentManager().findFragmentByTag(XXPermissions.TAG).onRequestPermissionsResult(1, PERMISSIONS, results);
        idle();
    }

    static ShadowWebView web(Activity activity, String tag) {
        View view = activity.getFragmentManager().findFragmentByTag(tag).getView();
        // A dialog's view is either the web view itself or a group holding it as its first child.
        JZWebView web = (JZWebView) (view instanceof JZWebView ? view : ((ViewGroup) view).getChildAt(0));
        // The shadow of the inner platform WebView gives the last loaded URL and the registered
        // JavaScript interfaces.
        return shadowOf((android.webkit.WebView) web.getView());
    }

    static CenterDialogClass bridge(Activity activity, String name) {
        // Bridges are found on the center dialog's web view by their JavaScript name.
        return (CenterDialogClass) web(activity, DIALOG).getJavascriptInterface(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T record(Class<T> type) {
        // Every proxied method only records; calls without arguments arrive with args null and
        // record the bare name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
    }

    static String find(String path, String part) {
        // The first match in arrival order, or null when none has come yet.
        return requests.stream().filter(r -> r.startsWith(path) && r.contains(part)).findFirst().orElse(null);
    }

    static String awaitRequest(String path, String part) {
        assertTrue(path + " " + part, await(() -> find(path, part) != null));
        return find(path, part);
    }

    static boolean await(BooleanSupplier done) {
        // Tries up to 100 times, idling the main looper and sleeping 20 ms each time, so about two
        // seconds in all before the last check.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return done.getAsBoolean();
    }

    static void idle() {
        // Runs the tasks posted to the paused main looper, which Robolectric needs for queued UI
        // work to happen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
