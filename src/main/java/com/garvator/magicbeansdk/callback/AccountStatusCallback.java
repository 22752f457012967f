/*
 * Result callback: success gives an int code and a string map, failure gives an MBSDKException.
 */
package com.garvator.magicbeansdk.callback;

import com.garvator.magicbeansdk.exception.MBSDKException;

import java.util.HashMap;

/**
 * 账号、支付、退出等状态回调
 */
public interface AccountStatusCallback {

    void onSuccess(int code, HashMap<String, String> params);

    void onError(MBSDKException exception);
}
