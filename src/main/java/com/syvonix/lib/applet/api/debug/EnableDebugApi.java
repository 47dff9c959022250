/*
 * Handles the setEnableDebug call by switching remote debugging of web content on or off for every
 * WebView in the process. The switch is applied on the UI thread, and the callback is answered
 * straight away.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.os.Build;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.smtt.sdk.WebView;

import kotlin.Unit;

import org.jetbrains.anko.AsyncKt;
import org.json.JSONObject;

public class EnableDebugApi extends BaseApi {

    public EnableDebugApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {

        boolean enableDebug = param.optBoolean("enableDebug");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The switch is posted to the UI thread as a task, so the success reported on the next
            // line is sent before the switch takes effect.
            AsyncKt.runOnUiThread(getContext(), (ctx) -> setWebDebugEnabled(enableDebug, ctx));

            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }

    private static Unit setWebDebugEnabled(boolean enabled, Context context) {
        WebView.setWebContentsDebuggingEnabled(enabled);
        return null;
    }
}
