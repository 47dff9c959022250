/*
 * Launches applets by handing each request to the applet API manager taken from the FinAppClient
 * singleton. init must run before any startApp call, because it sets the manager field that every
 * overload uses. The string overload splits a path-and-query string into a map and then calls the
 * map overload.
 */
package com.syvonix.finoapplet.service.impl;

import android.content.Context;

import com.syvonix.finochat.sdk.IFinAppletManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.sdk.api.IAppletApiManager;

import java.util.HashMap;
import java.util.Map;

import kotlin.text.StringsKt;

public class FinAppletManagerImpl implements IFinAppletManager {

    private static final String LOG_TAG = "FinAppletManagerImpl";

    private IAppletApiManager appletApiManager;

    @Override
    public void init(Context context) {
        appletApiManager = FinAppClient.INSTANCE.getAppletApiManager();
    }

    @Override
    public void startApp(Context context, String appId) {
        appletApiManager.startApplet(context, appId);
    }

    @Override
    public void startApp(Context context, String appId, Map<String, String> extraData) {
        appletApiManager.startApplet(context, appId, extraData);
    }

    @Override
    public void startApp(Context context, String appId, String paramString) {
        // A null string is treated as empty, which yields an empty path and no query.
        if (paramString == null) paramString = "";
        Map<String, String> extraData = new HashMap<>();
        // Example: "pages/home?id=7" gives query "id=7" and path "pages/home". Without a "?", the
        // query is empty and is left out, and the path is the whole string.
        String query = StringsKt.substringAfter(paramString, "?",  "");
        if (!query.isEmpty()) {
            extraData.put("query", query);
        }
        extraData.put("path", StringsKt.substringBefore(paramString, "?", paramString));
        startApp(context, appId, extraData);
    }
}
