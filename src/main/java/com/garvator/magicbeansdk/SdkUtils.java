/*
 * Static helpers for the SDK package that share no state and can be called in any order. One reads
 * a string from the application's manifest meta-data, one turns a parameter map into xUtils
 * request body parameters, and one builds an SSL socket factory whose trust store holds a single
 * given X.509 certificate.
 */
package com.garvator.magicbeansdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.xutils.http.RequestParams;

final class SdkUtils {

    private SdkUtils() {
    }

    /**
     * 读取AndroidManifest中application的meta-data,没有则返回null
     */
    static String getMetaData(Application app, String key) {
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all. A value of any type
            // is turned into text, so an int entry 2002 comes back as "2002".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Each map value is sent as its String.valueOf text, so Integer 6 becomes "6" and null becomes
     * "null". Parameters follow the HashMap's iteration order, not insertion order.
     */
    static RequestParams buildRequestParams(Context context, String url, HashMap<String, Object> params) {
        RequestParams requestParams = new RequestParams(url);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            requestParams.addBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return requestParams;
    }

    /**
     * 只信任给定X.509证书的SSLSocketFactory
     */
    static SSLSocketFactory createSslSocketFactory(InputStream crt) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty keystore, which is required before any
            // entry can be set.
            keyStore.load(null, null);
            // Parses one certificate from the stream under the alias "ca". The stream is not
            // closed here, so the caller keeps ownership of it.
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(crt));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source mean no client certificate and the
            // default SecureRandom.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any parse or setup failure is rethrown unchecked, so callers never receive a
            // half-built factory.
            throw new IllegalStateException(e);
        }
    }
}
