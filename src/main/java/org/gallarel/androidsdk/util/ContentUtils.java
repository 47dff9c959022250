package org.gallarel.androidsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server address the app keeps: "main" or "main<backup>" in the preference apiUrl, with the
 * flag use_backup_server telling which of the two is in use.
 */
public class ContentUtils {
    private static final String PREFS_SERVER_URL = "APP_SERVER_URL_SHARED_PREFS";
    private static final String KEY_API_URL = "apiUrl";
    private static final String KEY_USE_BACKUP = "use_backup_server";

    private static String getStoredUrl(Context context) {
        return context.getSharedPreferences(PREFS_SERVER_URL, Context.MODE_PRIVATE).getString(KEY_API_URL, "");
    }

    private static boolean hasBackup(String apiUrl) {
        return apiUrl.contains("<") && apiUrl.endsWith(">");
    }

    /**
     * @return the address in use: the main or backup one of a pair, else the stored address
     */
    public static String getApiURL(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_SERVER_URL, Context.MODE_PRIVATE);
        String apiUrl = getStoredUrl(context);
        if (hasBackup(apiUrl)) {
            return getBackupOrMainApiURL(context, preferences.getBoolean(KEY_USE_BACKUP, false));
        }
        return apiUrl;
    }

    /**
     * @return the backup or main address of the stored pair, or "" when no pair is stored
     */
    public static String getBackupOrMainApiURL(Context context, boolean isBackup) {
        String apiUrl = getStoredUrl(context);
        if (!hasBackup(apiUrl)) {
            return "";
        }
        return isBackup ? apiUrl.substring(apiUrl.indexOf('<') + 1, apiUrl.lastIndexOf('>'))
                : apiUrl.substring(0, apiUrl.indexOf('<'));
    }
}
