/*
 * Downloads a file with xUtils into the app cache under one fixed APK name and relays the outcome
 * to a single Listener. start reads both the url and listener fields, so setUrl and setListener
 * must be called before it, and every start writes to the same cache path. Progress, success and
 * error pass straight through. Waiting, started, cancelled and finished events are dropped, so a
 * cancelled download reaches neither onSuccess nor onFailure.
 */
package com.garvator.magicbeansdk;

import android.content.Context;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 插件下载,保存在缓存目录
 */
final class UpdateDownloader {

    interface Listener {
        void onSuccess(File file);

        void onFailure(Throwable throwable);

        void onLoading(long total, long current, boolean isDownloading);
    }

    private final Context context;
    private String url;
    private Listener listener;

    UpdateDownloader(Context context) {
        this.context = context;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void start() {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(new File(context.getCacheDir(), "yodsdk-update.apk").getAbsolutePath());
        // Turns off xUtils resuming of a partial download already at this path.
        params.setAutoResume(false);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File file) {
                listener.onSuccess(file);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback is dropped, so the listener cannot tell an error thrown inside the
                // success handling from a failed download.
                listener.onFailure(ex);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                listener.onLoading(total, current, isDownloading);
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
