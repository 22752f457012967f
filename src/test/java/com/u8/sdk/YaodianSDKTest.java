/*
 * Unit tests for the YaodianSDK channel adapter under Robolectric. The plugin's MBSDK class from
 * the stubs folder records every call in public static fields. Before each test, hostStarts resets
 * that shared state and the plugin manager singleton, then gives the host a fresh Activity and a
 * listener that appends each result to results as text. start loads the plugin APK, initialises
 * the adapter and waits with idleUntil. The tests then drive the adapter and assert on results,
 * the recorded plugin fields, toasts and dialogs. PluginUpdateTest reuses these static helpers.
 */
package com.u8.sdk;

import static com.garvator.magicbeansdk_plugin.MBSDK.callback;
import static com.garvator.magicbeansdk_plugin.MBSDK.declared;
import static com.garvator.magicbeansdk_plugin.MBSDK.floatViewShown;
import static com.garvator.magicbeansdk_plugin.MBSDK.payParams;
import static com.garvator.magicbeansdk_plugin.MBSDK.role;
import static com.garvator.magicbeansdk_plugin.MBSDK.setPaid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.UserExtraData;
import com.garvator.magicbeansdk.MBSDK;
import com.garvator.magicbeansdk.callback.AccountStatusCallback;
import com.garvator.magicbeansdk.exception.MBSDKException;
import com.yowant.dynamic.internal.YDPluginManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YaodianSDKTest {

    /**
     * Plugin APK in the stubs folder, loaded by a path relative to the working directory of the
     * test run.
     */
    static final String STAND_IN_APK = "stubs/com/garvator/magicbeansdk_plugin/yodsdk-plugin.apk";
    static final String ORDER_ID = "ORDER-20261216-000000001";
    /**
     * Shared across tests and cleared in hostStarts. Entries read "code msg", "login result" or
     * "logout", so a test can compare whole lists or pick one index.
     */
    static final List<String> results = new ArrayList<String>();
    static Activity activity;
    final YaodianSDK sdk = YaodianSDK.getInstance();

    @Before
    public void setUp() throws Exception {
        hostStarts();
    }

    static void hostStarts() throws Exception {
        // The plugin manager is a static singleton that keeps loaded packages. Clearing its
        // instance field by reflection makes each test start with nothing loaded.
        Field instance = YDPluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These static plugin fields outlive a test, so each is reset; a leftover callback would
        // otherwise end the next idleUntil at once.
        callback = null;
        declared.clear();
        role = null;
        payParams = null;
        floatViewShown = false;
        setPaid(false);
        results.clear();
        // A fresh activity each time; its context is what the adapter and plugin manager receive
        // from here on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BzSDK.getInstance().init(activity, new BzSDK.Listener() {
            public void onResult(int code, String msg) {
                results.add(code + " " + msg);
            }

            public void onLoginResult(String result) {
                results.add("login " + result);
            }

            public void onLogout() {
                results.add("logout");
            }
        });
    }

    /** Loads the stand-in plugin behind the pinned-MD5 check, then starts the adapter. */
    static void start(String appKey, String gameId) {
        YDPluginManager.getInstance(activity).loadApk(STAND_IN_APK, false);
        init(appKey, gameId);
        // The plugin is ready only once it holds the adapter's callback, which arrives after init
        // returns.
        idleUntil(() -> callback != null);
    }

    /**
     * Only the two keys the adapter reads are set. A null or empty value is passed through as
     * given, which the meta-data fallback test relies on.
     */
    static void init(String appKey, String gameId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("modousdk_appKey", appKey);
        params.put("modousdk_gameId", gameId);
        YaodianSDK.getInstance().initSDK(activity, new SDKParams(params));
    }

    /** The plugin's place in the app's private files. */
    static File installedPlugin() {
        // mkdirs creates the parent directory so a test can copy a file into it; the plugin file
        // itself may not exist yet.
        File plugin = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yodsdk-dynamic/yodsdk-plugin.apk");
        plugin.getParentFile().mkdirs();
        return plugin;
    }

    /**
     * Up to 300 rounds, each advancing 20 ms of looper time and sleeping 20 ms of real time (about
     * 6 seconds in all), so work on background threads can finish. Fails with "timed out" if done
     * is still false.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // idleUntil declares no checked exceptions, so an interrupt becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Starts with key-1 and game 1001, then logs in. Afterwards results holds the init entry at
     * index 0 and the login entry at index 1.
     */
    private void login() {
        start("key-1", "1001");
        sdk.login();
    }

    /**
     * Role, product, level 12 and price 6 stay fixed; only the order id varies, so the order-id
     * check can be tested.
     */
    private static PayParams order(String orderId) {
        return new PayParams(orderId, "r1", "Hero", "S1", 12, "100 gems", 6);
    }

    /**
     * With no active network, the host's network check reports unavailable.
     */
    private static void networkDown() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void initHandsGameInfoToPlugin() {
        start("key-1", "1001");
        // The adapter passes its keys to the plugin through declaredMethod("h5GameInfo"), which
        // the plugin keeps in declared.
        assertEquals("[1 init success]", results.toString());
        assertEquals("1001", declared.get("h5GameInfo").get("h5GameInfo_gameId"));
        assertEquals("key-1", declared.get("h5GameInfo").get("h5GameInfo_appKey"));
    }

    @Test
    public void initKeysFallBackToMetaDataThenFail() throws Exception {
        // Writes meta-data into the app's package info. The game id is stored as an int and is
        // expected back as the string "2002".
        Bundle metaData = new Bundle();
        metaData.putString("modousdk_appKey", "meta-key");
        metaData.putInt("modousdk_gameId", 2002);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        // A null app key and an empty game id both fall back to meta-data.
        start(null, "");
        assertEquals("2002", declared.get("h5GameInfo").get("h5GameInfo_gameId"));
        assertEquals("meta-key", declared.get("h5GameInfo").get("h5GameInfo_appKey"));

        // With meta-data cleared, neither fallback exists, so the direct init below must report an
        // error.
        metaData.clear();
        // Reset so the final wait shows the plugin still gets initialised after the error is
        // reported.
        callback = null;
        final MBSDKException[] error = new MBSDKException[1];
        // Calls the adapter's MBSDK directly, bypassing YaodianSDK, with an empty init callback.
        // The error is checked right after the call, so it must arrive synchronously.
        MBSDK.Ext.init(activity, new MBSDK.MBSDKConfig(activity.getApplication(), new AccountStatusCallback() {
            public void onSuccess(int code, HashMap<String, String> params) {
            }

            public void onError(MBSDKException exception) {
                error[0] = exception;
            }
        }), () -> { });
        // 10013 is the code expected when neither the parameters nor the meta-data supply the
        // keys.
        assertEquals(10013, error[0].getCode());
        idleUntil(() -> callback != null);
    }

    @Test
    public void loginReportsLoginIdAndShowsFloatView() {
        login();
        // The plugin's login_openid is reported to the host as loginId inside a JSON string.
        assertEquals("login {\"loginId\":\"openid-1001\"}", results.get(1));
        assertTrue(sdk.isLogined());
        assertTrue(floatViewShown);
    }

    @Test
    public void logoutAndSwitchAccountReachHost() {
        login();
        sdk.logout();
        assertFalse(sdk.isLogined());
        sdk.switchLogin();
        // logout and switchLogin both end in the host's onLogout, at indexes 2 and 3 after the
        // init and login entries.
        assertEquals(List.of("logout", "logout"), results.subList(2, 4));
    }

    @Test
    public void payHandsParamsToPluginAndReportsPaid() {
        login();
        sdk.pay(order(ORDER_ID));
        // The adapter maps PayParams to the plugin's pay_ keys: the order id, the role name, the
        // app label as game, the server as zone, the product name, and the price as text.
        assertEquals(ORDER_ID, payParams.get("pay_order_no"));
        assertEquals("Hero", payParams.get("pay_user_name"));
        assertEquals(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()), payParams.get("pay_game"));
        assertEquals("S1", payParams.get("pay_zone"));
        assertEquals("100 gems", payParams.get("pay_pro"));
        assertEquals("6", payParams.get("pay_money"));
        // pay also uploads the order's role, with level 12 passed as text.
        assertArrayEquals(new String[]{"r1", "Hero", "S1", "12"}, role);
        // The plugin answers unpaid by default, and its error code and message reach the host
        // unchanged.
        assertEquals("20004 unpaid", results.get(2));

        setPaid(true);
        sdk.pay(order(ORDER_ID));
        // Once paid, the plugin's success reaches the host as code 10.
        assertEquals("10 支付成功", results.get(3));
    }

    @Test
    public void payIsRefusedBeforeLoginAndForShortOrderId() {
        start("key-1", "1001");
        // Before login, pay is refused at once with code 2.
        sdk.pay(order(ORDER_ID));
        assertEquals("2 The sdk is not logined.", results.get(1));

        sdk.login();
        // A short order id is refused with a toast posted to the main thread, hence the idle
        // before reading it; the plugin never receives the order.
        sdk.pay(order("ORDER-2026"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("订单号异常,请稍候重试", ShadowToast.getTextOfLatestToast());
        assertNull(payParams);
    }

    @Test
    public void loginAndPayAreRefusedWhenNetworkIsDown() {
        login();
        // Offline, both pay and login are refused with code 0 and appear after the init and login
        // entries.
        networkDown();
        sdk.pay(order(ORDER_ID));
        sdk.login();
        assertEquals(List.of("0 The network now is unavailable", "0 The network now is unavailable"), results.subList(2, 4));
        assertNull(payParams);
    }

    @Test
    public void submitGameDataUploadsRole() {
        start("key-1", "1001");
        sdk.submitGameData(new UserExtraData("r2", "Mage", "S2", "30"));
        assertArrayEquals(new String[]{"r2", "Mage", "S2", "30"}, role);
    }

    @Test
    public void exitShowsPluginConfirmDialog() {
        start("key-1", "1001");
        // The adapter hands exit to the plugin, whose exit shows an AlertDialog.
        sdk.exit();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void floatViewFollowsActivityStartAndStop() {
        start("key-1", "1001");
        // The host's activity start and stop reach the adapter, which shows and hides the plugin's
        // float view.
        BzSDK.getInstance().onStart();
        assertTrue(floatViewShown);
        BzSDK.getInstance().onStop();
        assertFalse(floatViewShown);
    }

    @Test
    public void declaredMethodReachesPlugin() {
        start("key-1", "1001");
        HashMap<String, Object> params = new HashMap<String, Object>();
        MBSDK.declaredMethod("showNotice", params);
        // assertSame checks that the adapter passes the very same map to the plugin, not a copy.
        assertSame(params, declared.get("showNotice"));
    }

    @Test
    public void pluginFileFailingThePinIsNotLoaded() throws Exception {
        // Copies the stubs-folder APK into the installed plugin's place; the test expects it to
        // fail the pinned-MD5 check and not be loaded.
        Files.copy(Paths.get(STAND_IN_APK), installedPlugin().toPath(), StandardCopyOption.REPLACE_EXISTING);
        init("key-1", "1001");
        // Waits for a dialog rather than for the callback, which never arrives when loading fails.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(YDPluginManager.getInstance(activity).getPackage("com.garvator.magicbeansdk_plugin"));
        assertNull(callback);
        // Only the failure result reaches the host; no init success is reported.
        assertEquals("[10014 插件初始化失败]", results.toString());
    }
}
