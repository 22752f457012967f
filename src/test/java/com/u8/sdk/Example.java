/*
 * Runs the whole adapter flow once under Robolectric and prints what the host listener receives,
 * with no assertions. It starts the host with an Activity and a printing listener, loads the
 * plugin APK from the stubs folder, and initialises YaodianSDK with an app key and game id. It
 * then waits until the plugin has stored its callback. Finally it drives login, role upload, pay,
 * activity stop, logout and exit, in that order.
 */
package com.u8.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.UserExtraData;
import com.yowant.dynamic.internal.YDPluginManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part, run under Robolectric: mvn -B -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BzSDK host = BzSDK.getInstance();
        host.init(activity, new BzSDK.Listener() {
            public void onResult(int code, String msg) {
                System.out.println("onResult(" + code + ", " + msg + ")");
            }

            public void onLoginResult(String result) {
                System.out.println("onLoginResult(" + result + ")");
            }

            public void onLogout() {
                System.out.println("onLogout()");
            }
        });
        // MBSDK loads only the vendor's pinned plugin; the stand-in is loaded as that check would
        YDPluginManager.getInstance(activity).loadApk("stubs/com/garvator/magicbeansdk_plugin/yodsdk-plugin.apk", false);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("modousdk_appKey", "demo-app-key");
        params.put("modousdk_gameId", "1001");
        YaodianSDK sdk = YaodianSDK.getInstance();
        sdk.initSDK(activity, new SDKParams(params));
        // the version check answers on xUtils' threads, then the plugin is initialised on the main thread
        for (int i = 0; i < 250 && com.garvator.magicbeansdk_plugin.MBSDK.callback == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.onStart();

        sdk.login();
        sdk.submitGameData(new UserExtraData("r1", "Hero", "S1", "12"));
        // The order id is long enough to pass the adapter's order-id check, unlike the short id
        // that YaodianSDKTest shows being refused; level is 12 and price is 6.
        sdk.pay(new PayParams("ORDER-20261216-000000001", "r1", "Hero", "S1", 12, "100 gems", 6));
        System.out.println("pay sent; the stand-in's billing answers unpaid");
        host.onStop();
        sdk.logout();
        sdk.exit();
        // The plugin's exit opens an AlertDialog, so the latest dialog Robolectric tracks should
        // be that confirmation.
        System.out.println("exit confirm dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
