package com.bzsuper.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host framework's entry point (com.bzsuper.sdk): the game hands it its Activity
 * and a listener, passes the activity's start and stop on, and receives every result the channel
 * adapter reports.
 */
public class BzSDK {

    /** What the game receives from the channel adapter. */
    public interface Listener {
        void onResult(int code, String msg);

        void onLoginResult(String result);

        void onLogout();
    }

    private static BzSDK instance;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private Activity context;
    private Listener listener;
    private ActivityCallbackAdapter activityCallback;

    public static BzSDK getInstance() {
        if (instance == null) {
            instance = new BzSDK();
        }
        return instance;
    }

    public void init(Activity context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Application getApplication() {
        return context.getApplication();
    }

    public Context getContext() {
        return context;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        this.activityCallback = callback;
    }

    public void onStart() {
        if (activityCallback != null) {
            activityCallback.onStart();
        }
    }

    public void onStop() {
        if (activityCallback != null) {
            activityCallback.onStop();
        }
    }

    public void onResult(int code, String msg) {
        listener.onResult(code, msg);
    }

    public void onLoginResult(String result) {
        listener.onLoginResult(result);
    }

    public void onLogout() {
        listener.onLogout();
    }

    public void runOnMainThread(Runnable runnable) {
        mainThreadHandler.post(runnable);
    }
}
