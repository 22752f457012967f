/*
 * Boots a plugin-based game SDK and then forwards every game call into that plugin. init stores
 * the callbacks, builds a progress dialog and makes sure the plugin APK exists in the app's
 * private files directory, copying it from assets if needed. It then asks a server over HTTPS,
 * using an embedded certificate, whether a newer plugin exists. On success, on a network error and
 * on a malformed reply, it ends in loadPlugin followed by startInit, which load the APK into
 * YDPluginManager and reflectively call the plugin's init. The public calls resolve the plugin's
 * entry class by reflection, so they do nothing useful until a plugin package has been loaded.
 */
package com.garvator.magicbeansdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.garvator.magicbeansdk.callback.AccountStatusCallback;
import com.garvator.magicbeansdk.callback.ExitGameListener;
import com.garvator.magicbeansdk.callback.InitStatusCallback;
import com.garvator.magicbeansdk.exception.MBSDKException;
import com.yowant.dynamic.internal.YDPluginManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Magicbeansdk 入口类
 */
public final class MBSDK {

    /**
     * Name of the bundled plugin inside assets. The plugin is copied out under the name below, and
     * loadPlugin only considers files whose names contain that name.
     */
    private static final String PLUGIN_NAME_ASSETS = "yodsdk.apk";
    private static final String PLUGIN_NAME_FILES = "yodsdk-plugin.apk";
    //插件包名
    private static final String PLUGIN_PACKAGE_NAME = "com.garvator.magicbeansdk_plugin";
    //插件入口
    private static final String PLUGIN_PACKAGE_NAME_INTERFACE = PLUGIN_PACKAGE_NAME+".MBSDK";
    /**
     * Set by Ext.init before MBSDK.init runs. When it is non-null, startInit forwards its gameId
     * and appkey to the plugin.
     */
    public static MBSDKConfig mConfig;
    /**
     * Captured by init and used by most plugin lookups, so those calls need init to have run
     * first.
     */
    private static Context mContext;
    private static AccountStatusCallback mAccountStatusCallback;
    private static InitStatusCallback mInitStatusCallback;
    private MBSDK(){}

    /**
     * Shown by startInit. ydInitView shows the update progress and completion messages.
     */
    private static YDDialogController ydDialogController;
    private static YDInitView ydInitView;
    /**
     * Set in init to filesDir + "/yodsdk-dynamic". loadPlugin, checkPluginVersion and the download
     * handler all build their paths from it.
     */
    private static String PLUGIN_DIR_PATH;
    //内置插件的MD5
    private static final String PLUGIN_MD5 = "4b54834e1bfb522e5ef5fb9059fe3342";
    //已下载更新的MD5,保存在私有SharedPreferences
    private static final String UPDATE_MD5 = "update_md5";

    /**
     * 初始化sdk
     * @param context
     */
    public static void init(Context context,AccountStatusCallback accountStatusCallback,InitStatusCallback initStatusCallback){
        // These are stored before anything else because the asynchronous version check later
        // passes them to the plugin.
        mContext = context;
        mAccountStatusCallback = accountStatusCallback;
        mInitStatusCallback =initStatusCallback;

        // Initializes xUtils with the application context, which x.http() in checkPluginVersion
        // needs.
        x.Ext.init((Application)context.getApplicationContext());

        ydDialogController = new YDDialogController(context);
        ydInitView = new YDInitView(context);
        ydDialogController.setView(ydInitView);

        //插件放在应用私有目录,其他应用无法改写
        PLUGIN_DIR_PATH = context.getFilesDir().getAbsolutePath().concat("/yodsdk-dynamic");
        //判断私有目录内有没有插件APK,如果没有则从assets中拷贝
        File f = new File(PLUGIN_DIR_PATH,PLUGIN_NAME_FILES);
        // An existing file is kept, even a previously downloaded update; its integrity is checked
        // later by loadPlugin.
        if(!f.exists()) {
            try {
                // A failed copy is only printed. checkPluginVersion then finds no archive and
                // reports its default version.
                copyFileToPluginDir(f,mContext.getAssets().open(PLUGIN_NAME_ASSETS));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //检查插件版本
        checkPluginVersion(context);

    }

    /**
     * 开始初始化流程
     */
    private static void startInit(){
        // Null-checked because startInit runs from asynchronous callbacks.
        if(ydDialogController != null) {
            ydDialogController.show();
        }
        try {
            // Resolves the plugin's entry class through the plugin package's class loader, so the
            // class comes from the loaded APK rather than from the host app.
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method method = mbSDK.getDeclaredMethod("init", Context.class,AccountStatusCallback.class,InitStatusCallback.class);
            // Method.invoke ignores the receiver for a static method. Passing the Class object
            // therefore works only when the plugin's init is static.
            method.invoke(mbSDK, mContext,mAccountStatusCallback,mInitStatusCallback);

            // Sent after the plugin's init so that the plugin has initialized before it receives
            // the h5GameInfo data through the generic declaredMethod bridge.
            if(mConfig != null) {
                HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("h5GameInfo_gameId",mConfig.gameId);
                map.put("h5GameInfo_appKey",mConfig.appkey);
                declaredMethod("h5GameInfo",map);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the lookup or the invocation is reported as error 10014 through the
            // account callback.
            mAccountStatusCallback.onError(new MBSDKException(10014,"插件初始化失败"));
        }
    }


    /**
     * Loads each plugin file whose MD5 matches either the built-in hash or the hash recorded after
     * an update. A file with any other non-empty hash is replaced by the bundled asset, which is
     * loaded only if it matches the built-in hash. Files whose hash is empty are skipped.
     */
    private static void loadPlugin() {

        //加载插件
        File f = new File(PLUGIN_DIR_PATH);
        File[] files = f.listFiles();
        // listFiles returns null when the directory does not exist, so no plugin is loaded in that
        // case.
        if(files == null || files.length == 0){
            return;
        }

        // Written only by the download success path. It is null if no update was ever installed,
        // in which case only the built-in hash is accepted.
        String updateMd5 = mContext.getSharedPreferences(PLUGIN_PACKAGE_NAME, Context.MODE_PRIVATE).getString(UPDATE_MD5, null);

        for(File file:files){
            // The match uses contains rather than equals, so any file name that includes the
            // plugin name is checked.
            if(!file.getName().contains(PLUGIN_NAME_FILES)){
                continue;
            }

            String apkPath = file.getAbsolutePath();

            String md5 = FileUtils.getFileMd5(apkPath);

            // Three outcomes: an unknown non-empty hash leads to a restore from assets, a known
            // hash leads to loading the file, and an empty hash leads to skipping it.
            if(!TextUtils.isEmpty(md5) && !PLUGIN_MD5.equals(md5) && !md5.equals(updateMd5)){
                try {
                    //插件MD5校验异常,重新拷贝插件,拷贝校验通过才加载
                    File pluginFile = new File(PLUGIN_DIR_PATH,PLUGIN_NAME_FILES);
                    // The file is overwritten at the fixed plugin name, which discards the
                    // rejected content.
                    copyFileToPluginDir(pluginFile,mContext.getAssets().open(PLUGIN_NAME_ASSETS));

                    // The restored copy is verified again, so a bundled asset that does not match
                    // the built-in hash is never loaded.
                    if(PLUGIN_MD5.equals(FileUtils.getFileMd5(pluginFile.getAbsolutePath()))) {
                        YDPluginManager.getInstance(mContext).loadApk(pluginFile.getAbsolutePath(), false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(!TextUtils.isEmpty(md5)) {
                YDPluginManager.getInstance(mContext).loadApk(apkPath, false);
            }
        }
    }


    //拷贝插件到私有目录
    private static void copyFileToPluginDir(File target, InputStream inputStream) throws IOException {
        // mkdir (not mkdirs) creates only one level. That is enough here because the parent of
        // yodsdk-dynamic is the app's files directory.
        if(!target.getParentFile().exists()){
            target.getParentFile().mkdir();
        }

        //目标文件已存在则删除
        if(target.exists()){
            target.delete();
        }

        target.createNewFile();

        // try-with-resources closes the caller's input stream as well, so the caller hands
        // ownership of the stream to this method.
        try (InputStream in = inputStream; FileOutputStream fileOutputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int len;

            // read returns -1 at end of stream. Each chunk of up to 1024 bytes is written with its
            // actual length.
            while((len = in.read(buffer)) != -1){
                fileOutputStream.write(buffer,0,len);
            }
        }
    }

    //检查插件版本是否需要更新
    private static void checkPluginVersion(final Context context) {
        //获取当前私有目录下已有插件的版本
        String path = PLUGIN_DIR_PATH +"/"+PLUGIN_NAME_FILES;

        // getPackageArchiveInfo returns null when the file is missing or cannot be parsed as an
        // APK.
        PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);

        HashMap<String,Object> params = new HashMap<String, Object>();
        // When no readable plugin exists, "2.4.0" is sent as the current version and the server
        // decides whether an update is needed.
        params.put("version", packageArchiveInfo == null?"2.4.0":packageArchiveInfo.versionName);

        // The host can be overridden through the system property modousdk_host; the fixed path is
        // appended to it.
        String url = System.getProperty("modousdk_host", "https://sdk.vendor.example")+"/sdk/needUpdate.html";

        RequestParams requestParams = SdkUtils.buildRequestParams(mContext,url, params);

        requestParams.setConnectTimeout(15000);

        try {
            // The embedded PEM certificate is turned into the socket factory for this request. If
            // encoding fails, the request proceeds with the default factory.
            InputStream crt = new ByteArrayInputStream(CRT_CONTENT.getBytes("UTF-8"));

            SSLSocketFactory sslSocketFactory = SdkUtils.createSslSocketFactory(crt);

            requestParams.setSslSocketFactory(sslSocketFactory);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // onSuccess and onError both end in loadPlugin and startInit. onCancelled does nothing, so
        // a cancelled request never starts the plugin.
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.has("data")){
                        // getString followed by new JSONObject accepts "data" either as a nested
                        // object or as a JSON-encoded string.
                        JSONObject dataJSONObject = new JSONObject(jsonObject.getString("data"));
                        // A missing "url" throws JSONException, which the catch below treats as
                        // "no update".
                        String url =  dataJSONObject.getString("url");
                        if(!TextUtils.isEmpty(url)){
                            //下载APK
                            UpdateDownloader downloader = new UpdateDownloader(context);
                            downloader.setUrl(url);
                            downloader.setListener(new UpdateDownloader.Listener() {
                                @Override
                                public void onSuccess(final File file) {
                                    //下载完成
                                    ydInitView.setMsgContent("更新完成");
                                    // new Handler() uses the calling thread's looper. The
                                    // one-second delay keeps "更新完成" visible before the plugin is
                                    // loaded.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                File f = new File(PLUGIN_DIR_PATH,PLUGIN_NAME_FILES);

                                                // The download overwrites the plugin file. Its MD5
                                                // is recorded only after the copy finishes, so
                                                // loadPlugin accepts exactly this content.
                                                copyFileToPluginDir(f,new FileInputStream(file));
                                                //拷贝完整的更新才记下MD5,加载时放行
                                                mContext.getSharedPreferences(PLUGIN_PACKAGE_NAME, Context.MODE_PRIVATE).edit()
                                                        .putString(UPDATE_MD5, FileUtils.getFileMd5(f.getAbsolutePath())).apply();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }finally {
                                                // Placed in finally so that loading and init still
                                                // run when the copy or the preference write throws.
                                                loadPlugin();

                                                startInit();
                                            }
                                        }
                                    },1000);

                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    // A failed download falls back to whatever plugin is already
                                    // on disk.
                                    loadPlugin();
                                    startInit();
                                }

                                @Override
                                public void onLoading(long l, long l1, boolean b) {
                                    // l is the total and l1 the amount loaded so far; for example,
                                    // 512 of 2048 bytes gives 25%.
                                    int progress = (int) (l1 * 100 / l);
                                    ydInitView.setMsgContent("更新中："+progress+"%");
                                }
                            });
                            downloader.start();
                        }else{
                            //加载插件
                            loadPlugin();

                            startInit();
                        }

                    }else{
                        //加载插件
                        loadPlugin();

                        startInit();
                    }
                } catch (JSONException e) {
                    // A malformed reply does not block startup; the existing plugin is loaded
                    // instead.
                    e.printStackTrace();

                    //加载插件
                    loadPlugin();

                    startInit();
                }
            }


            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                //加载插件
                loadPlugin();

                // Network and TLS errors take the same fallback as "no update".
                startInit();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });


    }

    /**
     * Each call repeats the class lookup and invokes the plugin's static login. Exceptions are
     * only printed, so a call made before the plugin loads fails silently.
     */
    public static void login() {
        try {
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method login = mbSDK.getDeclaredMethod("login");
            login.invoke(mbSDK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logout() {
        try {
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method logout = mbSDK.getDeclaredMethod("logout");
            logout.invoke(mbSDK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is passed to the plugin's pay(HashMap) unchanged; the keys it expects are defined by
     * its callers.
     */
    public static void pay(HashMap<String,String> params) {
        try {
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method method = mbSDK.getDeclaredMethod("pay", HashMap.class);
            method.invoke(mbSDK, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出游戏
     * @param context
     */
    public static void exit(Context context) {
        try{
            // Uses the Context passed in rather than mContext, both for the plugin manager and as
            // the argument.
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(context).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method method = mbSDK.getDeclaredMethod("exit",Context.class);
            method.invoke(mbSDK,context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The listener is ignored; this overload simply delegates to exit(context).
     */
    @Deprecated
    public static void exit(Context context,ExitGameListener listener) {
        exit(context);
    }
    /**
     * 显示悬浮球
     * @param context
     */
    public static void showFloatView(Context context) {
        try {
            // Uses the caller's Context, because the plugin needs one for showing the view.
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(context).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method method = mbSDK.getDeclaredMethod("showFloatView",Context.class);
            method.invoke(mbSDK,context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 隐藏悬浮球
     */
    public static void hideFloatView() {
        try {
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method method = mbSDK.getDeclaredMethod("hideFloatView");
            method.invoke(mbSDK);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 通用反射接口
     * @param methodName
     * @param params
     */
    public static void declaredMethod(String methodName, HashMap<String, Object> params) {
        try {
            // A generic bridge that passes any method name and parameter map to the plugin's
            // declaredMethod(String, HashMap). startInit uses it for "h5GameInfo".
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            Method method = mbSDK.getDeclaredMethod("declaredMethod",String.class,HashMap.class);
            method.invoke(mbSDK,methodName,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void uploadGameRoleInfo(String roleId,String roleName,String serverId,String roleLevel) {
        try {
            Class<?> mbSDK = Class.forName(PLUGIN_PACKAGE_NAME_INTERFACE, true, YDPluginManager.getInstance(mContext).getPackage(PLUGIN_PACKAGE_NAME).classLoader);
            // The four strings are passed positionally, so callers must keep the order id, name,
            // server, level.
            Method method = mbSDK.getDeclaredMethod("uploadGameRoleInfo",String.class,String.class,String.class,String.class);
            method.invoke(mbSDK,roleId,roleName,serverId,roleLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class Ext {

        private Ext() {
        }

        /**
         * Stores the config first, then fills in missing keys from manifest meta-data, then runs
         * MBSDK.init with the config's own account callback.
         */
        public static void init(Context context, MBSDKConfig config, InitStatusCallback callback) {
            mConfig = config;

            initCheckApi();

            // This runs even after error 10013 has been reported, so startup continues with blank
            // keys.
            MBSDK.init(context,mConfig.callback, callback);
        }
        private static void initCheckApi() {
            // An empty value falls back to the application meta-data named modousdk_appKey; gameId
            // below does the same with modousdk_gameId.
            if (TextUtils.isEmpty(mConfig.appkey)) {
                mConfig.appkey = SdkUtils.getMetaData(mConfig.app, "modousdk_appKey");
            }
            if (TextUtils.isEmpty(mConfig.gameId)) {
                mConfig.gameId = SdkUtils.getMetaData(mConfig.app, "modousdk_gameId");
            }

            if (TextUtils.isEmpty(mConfig.appkey) || TextUtils.isEmpty(mConfig.gameId)) {
                // Error 10013 is reported when either key is still empty after the fallback. It
                // does not stop initialization.
                mConfig.callback.onError(new MBSDKException(10013,"配置信息初始化失败，请检查modousdk_appkey、modousdk_gameId是否有误"));
            }
        }
    }

    /**
     * Holds the settings for Ext.init. gameId and appkey may be left empty and are then read from
     * meta-data.
     */
    public static class MBSDKConfig {
        public Application app;
        public String      gameId;
        public String      appkey;
        public AccountStatusCallback callback;

        public MBSDKConfig(Application app,AccountStatusCallback callback) {
            this.app = app;
            this.callback = callback;
        }
    }

    /**
     * A PEM certificate that checkPluginVersion passes to SdkUtils.createSslSocketFactory for the
     * version request.
     */
    private static final String CRT_CONTENT =
"-----BEGIN CERTIFICATE-----\n" +
"MIIDKjCCAhICCQCaXev3CydjoDANBgkqhkiG9w0BAQUFADBXMQswCQYDVQQGEwJjbjELMAkGA1UE\n" +
"CBMCY24xCzAJBgNVBAcTAmNuMQswCQYDVQQKEwJjbjELMAkGA1UECxMCY24xFDASBgNVBAMMCyou\n" +
"bW9kb3UuY29tMB4XDTE2MDgzMDAyNDAwM1oXDTI2MDgyODAyNDAwM1owVzELMAkGA1UEBhMCY24x\n" +
"CzAJBgNVBAgTAmNuMQswCQYDVQQHEwJjbjELMAkGA1UEChMCY24xCzAJBgNVBAsTAmNuMRQwEgYD\n" +
"VQQDDAsqLm1vZG91LmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAII2O7dznuRl\n" +
"4eYvPrn+SrA4EHa7DFn0Sl+qAUa3FW9U5VX5WVmrrQhBdZ9BNbpDPmXOJXfgLG3ahiVm0B6+WLNS\n" +
"J65/FBRnNy5NmAQypXQMHNRyv6U0ED96JKznxugTNnVlSkpUk/LHCyvsY8437IpNBGANDe2FoEMW\n" +
"WUsF4bdpFj97uIQda4zfC9vcFh83xlOnFHCgV909O3Wj7LThxwPHXrst1DQ5O4Pc+m6iGUI+pzqj\n" +
"RsLkHgwoLBogabHWFWRketKW4pzupNzs1Wq8FhSClzfIbb9CGoft5sw+eTPh9JWtfHU629npUXcm\n" +
"sFwj4OCdGmyK1KiGcsbX2P/6C00CAwEAATANBgkqhkiG9w0BAQUFAAOCAQEASeW8AnPoPXmXgfzw\n" +
"K/NPGf7F3hL+wZ2bd2aX0J7iLhqlcS/BA9oky8qmj4hrcmaKixee78HIQmgeZmyXgvLQeBqv+qE5\n" +
"b3tO+exK59t9yjfM7t8hY122AELE7gkE4wQKcInam6wzM9fXd5N/30Zvtu9X/WYwsjtA2XCCRhxK\n" +
"y1AvEqvS4qMpXa0Uj+qGBZPQvnqkoLl8tCWnmEvpecU6WiSI51f+qCnjinlEXRzkHx58vXaFZ6Vp\n" +
"pZiqSo6kZWDa10m3YDsYokUdWWa91psFwVciGVJ8Et6ST+lDyEqoM5vRTyoGCp+4yB3x1IMUw0mv\n" +
"OLgeS2C8ze0ChK2EheloJw==\n" +
"-----END CERTIFICATE-----";
}
