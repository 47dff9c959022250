/*
 * Answers the "operateWXData" event by fetching user info from the main process over IPC and
 * returning it in a fixed JSON shape. Only the api_name "webapi_getuserinfo" is handled; any other
 * name returns without calling the callback.
 */
package com.syvonix.lib.applet.api.handlers;

import android.content.Context;
import android.os.RemoteException;

import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateWxDataApi extends BaseApi {

    private static final String TAG = "c";
    private AppApiManager api;

    public OperateWxDataApi(Context context, AppApiManager api) {
        super(context);
        this.api = api;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "operateWXData",
        };
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event));
        try {
            // A missing "data" object or "api_name" throws JSONException and ends in onFail.
            JSONObject data = param.getJSONObject("data");
            String apiName = data.getString("api_name");
            if ("webapi_getuserinfo".equals(apiName)) {
                // The lambda receives the main-process IPC service and reports through callback
                // itself, in both the success and the error paths.
                api.callInMainProcess("getUserInfo", appIpcService -> {
                    try {
                        Map info = appIpcService.getUserInfo();
                        // A null map is swapped for an empty one so the lookups give null;
                        // org.json drops keys put with null, so nickName and avatarUrl are then
                        // absent.
                        if (info == null) {
                            info = new HashMap<>();
                        }
                        JSONObject ret = new JSONObject();
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("nickName", info.get("nickName"));
                        userInfo.put("avatarUrl", info.get("avatarUrl"));
                        // Only nickName and avatarUrl come from the host; the remaining profile
                        // fields and the signature fields below are fixed placeholder values.
                        userInfo.put("gender", "0");
                        userInfo.put("city", "");
                        userInfo.put("province", "");
                        userInfo.put("country", "");
                        userInfo.put("language", "zh-CN");

                        JSONObject retData = new JSONObject();
                        retData.put("userInfo", userInfo);
                        retData.put("signature", "");
                        retData.put("encryptedData", "");
                        retData.put("rawData", "");
                        retData.put("iv", "");

                        ret.put("data", retData);
                        callback.onSuccess(ret);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        callback.onFail();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail();
                    }
                    return null;
                });
            }
        } catch (JSONException e) {
            FinAppTrace.e(TAG, e);
            callback.onFail();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
