package com.yowant.dynamic.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;

/**
 * Stand-in for the vendor's plugin loader: it reads the plugin APK's package name and keeps the
 * loaded package. No dex is loaded here, so the class loader it hands out is the app's own.
 */
public class YDPluginManager {

    /** A loaded plugin. */
    public static class PluginPackage {
        public final ClassLoader classLoader;

        PluginPackage(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }
    }

    private static YDPluginManager instance;
    private final Context context;
    private final HashMap<String, PluginPackage> packages = new HashMap<String, PluginPackage>();

    private YDPluginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static YDPluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new YDPluginManager(context);
        }
        return instance;
    }

    public PluginPackage loadApk(String apkPath, boolean hasSoLib) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return null;
        }
        PluginPackage pluginPackage = new PluginPackage(context.getClassLoader());
        packages.put(info.packageName, pluginPackage);
        return pluginPackage;
    }

    public PluginPackage getPackage(String packageName) {
        return packages.get(packageName);
    }
}
