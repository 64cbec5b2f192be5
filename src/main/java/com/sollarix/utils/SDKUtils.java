/*
 * Static helpers shared by the SDK: private shared preferences, cleanup of a downloaded update
 * apk, device and network queries, launching other apps or a web activity, and a blocking HTTP
 * call. Only the session id is kept in memory; everything else is read on each call. httpConnect
 * blocks its thread for up to the timeouts, so it should run off the main thread, for example
 * through TaskScheduler.
 */
package com.sollarix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.csdk.ui.WebActivity;
import com.sollarix.psdk.SollaRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class SDKUtils {

    private static final String TAG = SDKUtils.class.getSimpleName();

    private static final String SP_NAME = "sollarix_sdk";

    /**
     * Made when the class is first loaded, so it stays the same until the process ends and differs
     * after each restart.
     */
    private static final String SESSION = UUID.randomUUID().toString();

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getSP(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static String getSP(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void saveSP(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    /**
     * All entries go into one editor and are written together by apply, which saves
     * asynchronously; getUUID stores its id this way.
     */
    public static void saveSP(Context context, Map<String, String> map) {
        SharedPreferences.Editor editor = sp(context).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Deletes a downloaded update that is not newer than the installed app; an unreadable
     * package counts as not newer.
     */
    public static void removeUpdateResidue(Context context) {
        // The expected file is <channelId>.apk in the app's external downloads folder; with
        // channel id 0 that is 0.apk.
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), SollaRix.getInstance().getChannelId() + ".apk");
        if (!apk.exists()) {
            return;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // Example: with installed versionCode 12, an archive of 12 or lower is deleted and one of
        // 13 is kept. If getVersionCode fails it returns 0, and then only unreadable archives or
        // those at 0 or below are deleted.
        if (info == null || info.versionCode <= getVersionCode(context)) {
            SDKLogger.d(TAG, "remove update residue: " + apk.delete());
        }
    }

    public static Activity getCurActivity() {
        return SollaRix.getInstance().getMainActivity();
    }

    public static String maskPhoneNumber(String phone) {
        // null and strings shorter than seven characters are returned unchanged.
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        // Keeps the first three and last four characters: 13812345678 becomes 138****5678, and
        // 1234567 becomes 123****4567.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    public static void installAPK(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets the install screen start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @return 0 without a network, ConnectivityManager.TYPE_WIFI on Wi-Fi, 2 on any other network
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Example: on connected mobile data 2 is returned, and on Wi-Fi TYPE_WIFI (1) is returned.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : 2;
    }

    public static void qqChat(Activity activity, String qq) {
        try {
            // The chat URI is opened by whichever installed app handles its scheme; if none does,
            // a toast is shown instead of letting the exception escape.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)));
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(activity, ResourceHelper.getStringById(activity, "ffunc_no_app"), false, true);
        }
    }

    public static void startWXClient(Activity activity) {
        // Null means the package is not installed or has no launcher activity, so a toast is shown
        // instead.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent == null) {
            ToastUtil.showToast(activity, ResourceHelper.getStringById(activity, "ffunc_no_app"), false, true);
            return;
        }
        activity.startActivity(intent);
    }

    public static void openBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(activity, WebActivity.class).putExtra("url", url));
    }

    /**
     * @return the response body on HTTP 200, else null (also on any exception)
     */
    public static String httpConnect(String link, String method, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setRequestMethod(method);
            // Connect and read each time out after 15 seconds; a timeout lands in the catch and
            // returns null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", contentType);
            // A null body sends no request body; any other body is written as UTF-8 before the
            // response code is read.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SDKLogger.d(TAG, "http code: " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; the collected
                // bytes are then decoded as UTF-8.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "http exception: " + e);
            return null;
        } finally {
            // Runs on every path, including the early return and exceptions, so the connection is
            // always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // Returns 0 when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A random id made once and kept in the preferences.
     */
    public static String getUUID(Context context) {
        // The empty default means that a first call, or one after the preferences are cleared,
        // creates and stores a new id; later calls return the stored one.
        String uuid = getSP(context, "uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            saveSP(context, Collections.singletonMap("uuid", uuid));
        }
        return uuid;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isHarmonyOs() {
        try {
            // Looked up by reflection, so on devices without this class the lookup throws and
            // false is returned.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked as a static method, and its result must equal harmony,
            // ignoring case.
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(buildEx)));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // Reads a system property by reflection; a failure or a missing property both give an
            // empty string.
            return String.valueOf(properties.getMethod("get", String.class, String.class)
                    .invoke(properties, "hw_sc.build.platform.version", ""));
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * One random id for the life of the process.
     */
    public static String getSession() {
        return SESSION;
    }
}
