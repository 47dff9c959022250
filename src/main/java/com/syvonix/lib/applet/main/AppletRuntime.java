/*
 * Gives page code static access to the applet running in this process: the FinAppInfo stored by
 * setFinAppInfo, the config held by FinAppClient, and the version and domain lookups forwarded to
 * store.SdkVersionUtils. Only one applet's info is kept, and each call to setFinAppInfo replaces
 * the previous one.
 */
package com.syvonix.lib.applet.main;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.core.domain.DomainChecker;

/**
 * The running applet as its page's code sees it: its info, the runtime's config, the runtime's version.
 */
public class AppletRuntime {

    /**
     * Null until setFinAppInfo is called; loadAvatar does nothing while it is null.
     */
    private static FinAppInfo finAppInfo;

    public static FinAppInfo getFinAppInfo() {
        return finAppInfo;
    }

    static void setFinAppInfo(FinAppInfo appInfo) {
        finAppInfo = appInfo;
    }

    public static FinAppConfig getFinAppConfig() {
        return FinAppClient.INSTANCE.getFinAppConfig();
    }

    /**
     * Shows the running applet's avatar, its corners rounded by radiusDp.
     */
    public static void loadAvatar(Context context, ImageView imageView, int radiusDp) {
        // Read once into a local so that the null check and the load use the same object.
        FinAppInfo appInfo = finAppInfo;
        if (appInfo == null) {
            return;
        }
        // Converts dp to pixels and truncates: 8 dp at density 2.75 gives 22 px, 5 dp at density
        // 1.5 gives 7 px. A zero or negative radiusDp is raised to 1 px.
        int radius = Math.max(1, (int) (radiusDp * context.getResources().getDisplayMetrics().density));
        Glide.with(context)
                .load(appInfo.getAppAvatar())
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                .into(imageView);
    }

    /**
     * Forwards both calls unchanged to the class of the same name in the store package.
     */
    public static class SdkVersionUtils {

        public static String getSdkVersion(Context context) {
            return com.syvonix.lib.applet.main.store.SdkVersionUtils.getSdkVersion(context);
        }

        public static DomainChecker getDomainChecker() {
            return com.syvonix.lib.applet.main.store.SdkVersionUtils.getDomainChecker();
        }
    }
}
