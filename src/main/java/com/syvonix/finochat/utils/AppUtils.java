/*
 * Reads and splits the server address kept in shared preferences, probes a server health path over
 * HTTP, and bundles small helpers for permissions, persisted JSON maps, device info, the home
 * activity intent and a day-start timestamp. The stored API address may hold a main and a backup
 * address in one string. getApiURL and getBackupOrMainApiURL split it the same way, and checkUrl
 * and getMyOrganization build on them. The home intent is static state: initHomeIntent fills it
 * once, and getHomeIntent and isHomeActivity read it, falling back to an intent derived from the
 * context until it is set.
 */
package com.syvonix.finochat.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvonix.finochat.components.content.BuildKt;
import com.syvonix.finochat.components.content.ContextKt;
import com.syvonix.finochat.components.utils.gson.GsonKt;
import com.syvonix.finochat.model.account.FCDeviceInfo;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.services.ServiceFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AppUtils {
    public static Boolean isJguangOpened = false;
    /**
     * Set once by initHomeIntent and never cleared here, so the first context's base activity
     * stays the home target for the rest of the process.
     */
    private static Intent homeIntent;
    // 检查指定的运行时权限是否已全部授权 未授权的申请授权
    public static boolean checkAndRequestForRunntimePermission(Activity activity, String[] permissions) {
        // Collects only the permissions not yet granted, so the system dialog asks for nothing
        // already held.
        List<String> noPowerPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                noPowerPermissions.add(permission);
            }
        }

        // An empty input array also ends here with true.
        if (noPowerPermissions.size() == 0) return true;

        // The request uses code 0 and its outcome arrives later in the activity's permission
        // result callback, so false means the user was asked, not that they refused.
        ActivityCompat.requestPermissions(activity, noPowerPermissions.toArray(new String[noPowerPermissions.size()]), 0);
        return false;
    }

    public static void checkUrl(Callback callback, Context context, Boolean isBackup) {
        String url;
        // When the stored address is not in the main<backup> form, this returns an empty string
        // and the URL becomes only the path, which OkHttp rejects below.
        url = getBackupOrMainApiURL(context, isBackup);
        url = url + "/api/v1/registry/ruok";

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Only connecting is capped at 5 seconds; reads and writes keep the client defaults.
        clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Request.Builder builder = new Request.Builder();
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            callback.onFailure(null, new IOException(e));
            return;
        }
        builder.get();
        Request request = builder.build();
        client.newCall(request).enqueue(callback);

    }

    /**
     * Returns the address the app should use, falling back to the SDK options when nothing is
     * saved. A value such as A<B>, whose last character is >, splits into main A and backup B, and
     * the use_backup_server flag picks one. Any other value, including one with text after the
     * last >, is returned whole.
     */
    public static String getApiURL(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS",
                Context.MODE_PRIVATE);
        String apiUrl = preferences.getString("apiUrl",
                FinoChatClient.getInstance().getOptions().getApiURL());
        if (apiUrl.contains("<") && apiUrl.contains(">")) {
            if (apiUrl.length() <= apiUrl.lastIndexOf(">") + 1) {
                String backupUrl;
                String url;
                Boolean useBackup = preferences.getBoolean("use_backup_server", false);
                if (useBackup) {
                    backupUrl = apiUrl.substring(apiUrl.indexOf("<") + 1, apiUrl.lastIndexOf(">"));
                    url = backupUrl;
                } else {
                    backupUrl = apiUrl.substring(0, apiUrl.indexOf("<"));
                    url = backupUrl;
                }
                return url;
            } else {
                return apiUrl;
            }
        } else {
            return apiUrl;
        }
    }

    /**
     * Splits the same way as getApiURL, but the caller picks the half. Returns an empty string
     * when the stored value is not in the A<B> form ending in >.
     */
    public static String getBackupOrMainApiURL(Context context, Boolean isBackup) {
        String url = "";
        SharedPreferences preferences = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS",
                Context.MODE_PRIVATE);
        String apiUrl = preferences.getString("apiUrl",
                FinoChatClient.getInstance().getOptions().getApiURL());
        if (apiUrl.contains("<") && apiUrl.contains(">")) {
            if (apiUrl.length() <= apiUrl.lastIndexOf(">") + 1) {
                if (isBackup) {
                    url = apiUrl.substring(apiUrl.indexOf("<") + 1, apiUrl.lastIndexOf(">"));
                } else {
                    url = apiUrl.substring(0, apiUrl.indexOf("<"));
                }
            }
        }

        return url;
    }

    /**
     * Parses a JSON object of string pairs saved under key in the pref_persist file; a missing key
     * gives a new empty map.
     */
    public static ConcurrentHashMap<String, String> getConcurrentHashMap(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref_persist", context.MODE_PRIVATE);
        String json = sharedPreferences.getString(key, "");
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        if ("".equals(json)) {
            return map;
        } else {
            // The anonymous TypeToken keeps the generic type, so Gson builds a ConcurrentHashMap
            // of strings.
            Type type = new TypeToken<ConcurrentHashMap<String, String>>() {
            }.getType();
            Gson gson = new Gson();
            map = gson.fromJson(json, type);
            return map;
        }
    }

    public static String getDeviceDisplayName() {
        // Returns JSON text, not a plain name: an FCDeviceInfo with platform Android, the device
        // name and the current time in milliseconds.
        FCDeviceInfo deviceInfo = new FCDeviceInfo("Android", BuildKt.deviceName(), "Android", System.currentTimeMillis());
        return GsonKt.toJson(deviceInfo);
    }

    public static Intent getHomeIntent(Context context) {
        if (homeIntent != null)
            return homeIntent;
        else
            return ContextKt.getBringAppUpIntent(context);
    }

    public static String getMyOrganization(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS",
                Context.MODE_PRIVATE);
        // Needs a current session. The key joins the resolved API address and the user id, so each
        // server and user pair has its own organization, and "" comes back when none was saved.
        String myUserId = ServiceFactory.getInstance().getSessionManager().getCurrentSession().getMyUserId();

        return preferences.getString(getApiURL(context) + myUserId + "_myOrganization", "");
    }

    public static String getOrganizationName(String userId) {
        return FederationUtilKt.getOrganizationName(userId);
    }

    public static long getTodayZero() {
        Date date = new Date();
        long now = date.getTime();
        // Truncates to the start of the current day counted in UTC, not in the device time zone.
        // For example, now = 172805000 ms (two days plus 5 s) gives 172800000.
        return now - now % (1000 * 60 * 60 * 24);
    }

    public static void initHomeIntent(Context context) {
        if (homeIntent == null) {
            ComponentName componentName = ContextKt.getBaseActivity(context);
            homeIntent = new Intent();
            homeIntent.setComponent(componentName);
        }
    }

    public static boolean isHomeActivity(Activity activity) {
        Intent intent = getHomeIntent(activity);
        String homeActiviyClsName;
        // An intent with action MAIN or no component gives a null class name, so the result is
        // false. Otherwise the activity's class name must match the component exactly.
        if (Objects.equals(intent.getAction(), Intent.ACTION_MAIN)
                || intent.getComponent() == null) {
            homeActiviyClsName = null;
        } else {
            homeActiviyClsName = intent.getComponent().getClassName();
        }
        return activity.getClass().getName().equals(homeActiviyClsName);
    }

}
