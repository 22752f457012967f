package com.garvator.magicbeansdk_plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garvator.magicbeansdk.callback.AccountStatusCallback;
import com.garvator.magicbeansdk.callback.InitStatusCallback;
import com.garvator.magicbeansdk.exception.MBSDKException;

import java.util.HashMap;

/**
 * Stand-in for the vendor's plugin entry, a sign-in and billing service that is not rebuilt here.
 * It keeps what it is handed and answers through the AccountStatusCallback. Billing answers
 * unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class MBSDK {

    public static AccountStatusCallback callback;
    public static final HashMap<String, HashMap<String, Object>> declared = new HashMap<String, HashMap<String, Object>>();
    public static String[] role;
    public static HashMap<String, String> payParams;
    public static boolean floatViewShown;
    private static boolean paid;

    private MBSDK() {
    }

    public static void setPaid(boolean paid) {
        MBSDK.paid = paid;
    }

    public static void init(Context context, AccountStatusCallback accountStatusCallback, InitStatusCallback initStatusCallback) {
        callback = accountStatusCallback;
        initStatusCallback.done();
    }

    public static void declaredMethod(String method, HashMap<String, Object> params) {
        declared.put(method, params);
    }

    public static void login() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("login_openid", "openid-" + declared.get("h5GameInfo").get("h5GameInfo_gameId"));
        callback.onSuccess(20000, result);
    }

    public static void logout() {
        callback.onSuccess(20001, new HashMap<String, String>());
    }

    public static void pay(HashMap<String, String> params) {
        payParams = params;
        if (!paid) {
            callback.onError(new MBSDKException(20004, "unpaid"));
            return;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pay_orderid", params.get("pay_order_no"));
        callback.onSuccess(20002, result);
    }

    public static void uploadGameRoleInfo(String roleId, String roleName, String serverId, String roleLevel) {
        role = new String[]{roleId, roleName, serverId, roleLevel};
    }

    public static void showFloatView(Context context) {
        floatViewShown = true;
    }

    public static void hideFloatView() {
        floatViewShown = false;
    }

    public static void exit(Context context) {
        new AlertDialog.Builder(context)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSuccess(20003, new HashMap<String, String>());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
