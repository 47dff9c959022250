/*
 * Handles the two mini-program navigation calls. navigateToMiniProgram checks for an appId and
 * splits path into path and query. It puts appId and any extraData into a Gson object, then passes
 * the Gson-serialized StartParams to the host process through manager.callIpc and
 * AppIpcService.navigateToApp. navigateBackMiniProgram finishes the hosting activity and reports
 * success. onActivityResult reports cancel for any result other than RESULT_OK.
 */
package com.syvonix.lib.applet.api.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AppIpcService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public class NavigationModule extends BaseApi {

    private Activity activity;
    private AppApiManager manager;
    private Gson gson;

    public NavigationModule(Activity activity, AppApiManager manager) {
        super(activity);
        this.activity = activity;
        this.manager = manager;
        this.gson = new Gson();
    }

    @Override
    public String[] apis() {
        return new String[]{"navigateToMiniProgram",
                "navigateBackMiniProgram"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Any other event name calls neither branch, so the callback is never invoked.
        if ("navigateToMiniProgram".equals(event)) {
            navigateToMiniProgram(event, param, callback);
        } else if ("navigateBackMiniProgram".equals(event)) {
            navigateBackMiniProgram(event, param, callback);
        }
    }

    private void navigateToMiniProgram(String event, final JSONObject param, final ICallback callback) {

        FinAppTrace.d("InnerApi", String.format("invoke event:%s, param:%s", event, param));
        // A null or empty parameter object fails before any field is read.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }

        final String appletId = param.optString("appId");
        if (appletId.isEmpty()) {
            callback.onFail();
            return;
        }
        String pathWithQuery = param.optString("path");
        Map<String, String> pathAndQuery = new HashMap<>();
        // Example: "pages/a?x=1&y=2" gives path "pages/a" and query "x=1&y=2". "pages/a" keeps the
        // whole string as path and stores no query, so StartParams receives a null query.
        pathAndQuery.put("path", StringsKt.substringBefore(pathWithQuery, "?", pathWithQuery));
        String query = StringsKt.substringAfter(pathWithQuery, "?", "");
        if (!query.isEmpty()) {
            pathAndQuery.put("query", query);
        }

        JsonObject appExtraData = new JsonObject();
        appExtraData.add("appId", new JsonPrimitive(appletId));
        Object extraDataObj = param.opt("extraData");
        if (extraDataObj != null) {
            // The org.json value is turned into a Gson tree by parsing its toString text.
            appExtraData.add("extraData", gson.fromJson(extraDataObj.toString(), JsonElement.class));
        }
        param.optString("envVersion").isEmpty();

        final FinAppInfo.StartParams startParams = new FinAppInfo.StartParams(
                pathAndQuery.get("path"),
                pathAndQuery.get("query"),
                null,
                appExtraData
        );
        manager.callIpc("navigateToApp", new Function1<AppIpcService, Object>() {
            @Override
            public Object invoke(AppIpcService appIpcService) {
                try {
                    // sequence defaults to -1 when absent.
                    int sequence = param.optInt("sequence", -1);
                    appIpcService.navigateToApp(appletId, sequence, gson.toJson(startParams));
                    // Success carries no result object and is reported once navigateToApp returns.
                    // A RemoteException is printed and reported as onFail.
                    callback.onSuccess(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
                return null;
            }
        });
    }

    private void navigateBackMiniProgram(String event, JSONObject param, ICallback callback) {

        FinAppTrace.d("InnerApi", String.format("invoke event:%s, param:%s", event, param));
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }

        JsonObject appExtraData = new JsonObject();
        Object extraDataObj = param.opt("extraData");
        if (extraDataObj != null) {
            appExtraData.add("extraData", new Gson().fromJson(extraDataObj.toString(), JsonElement.class));
        }

        // Success is reported right after finish() is requested, whatever extraData held.
        activity.finish();
        callback.onSuccess(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // For RESULT_OK nothing is called.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        }
    }
}
