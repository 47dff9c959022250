package com.syvonix.lib.applet.main.store;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.core.domain.DomainChecker;
import com.syvonix.lib.applet.main.AppletRuntime;

/**
 * The runtime's version and the domain rules of the running applet.
 */
public class SdkVersionUtils {

    public static final String SDK_VERSION = "2.8.66";

    public static String getSdkVersion(Context context) {
        return SDK_VERSION;
    }

    /**
     * The domain checker of the running applet, or null when no applet runs.
     */
    public static DomainChecker getDomainChecker() {
        FinAppInfo appInfo = AppletRuntime.getFinAppInfo();
        return appInfo == null ? null : new DomainChecker(appInfo.getRuntimeDomain());
    }
}
