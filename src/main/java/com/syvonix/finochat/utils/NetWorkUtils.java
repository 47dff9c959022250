/*
 * Tells whether the device is online and labels the active connection as a string. Both public
 * methods go through getActiveNetworkInfo, so a null context or a missing ConnectivityManager
 * reads as offline, and getAPNType then answers "NONE". getAPNType first switches on the transport
 * type, and only a mobile connection goes on to the radio subtype. No state is kept, so each call
 * asks the system again.
 */
package com.syvonix.finochat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtils {

    /**
     * Whether the device has a connected network. False without a context.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The kind of the connected network: "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (another mobile
     * network), "ETHERNET", "OTHER", or "NONE" while offline.
     */
    public static String getAPNType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Wi-Fi and Ethernet are answered from the transport type alone. Only TYPE_MOBILE breaks
        // out of this switch to reach the subtype switch below.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                break;
            default:
                return "OTHER";
        }
        // The subtype sorts a mobile link into a generation. For example, a mobile connection
        // reporting NETWORK_TYPE_HSPAP gives "3G", while a subtype not listed here, such as
        // NETWORK_TYPE_UNKNOWN, falls to "MOBILE".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        // If getSystemService gives no manager, the null check below turns that into null, which
        // the callers treat as having no connection.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, so both callers report
        // offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
