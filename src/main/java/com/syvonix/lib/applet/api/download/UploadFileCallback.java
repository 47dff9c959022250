/*
 * Receives the OkHttp outcome of an upload and relays it to the ICallback on UploadFileModule's
 * main-thread handler. A transport failure, or an error while building the result, becomes onFail.
 * Otherwise onSuccess gets a JSONObject with statusCode and the body text as data.
 */
package com.syvonix.lib.applet.api.download;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class UploadFileCallback implements Callback {

    final ICallback callback;

    UploadFileCallback(UploadFileModule uploadFileModule, ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        UploadFileModule.mainHandler().post(() -> callback.onFail());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            JSONObject result = new JSONObject();
            // Any status code, 4xx and 5xx included, goes to onSuccess; the caller tells them
            // apart by statusCode.
            result.put("statusCode", response.code());

            ResponseBody responseBody = response.body();
            result.put("data", responseBody.string());

            UploadFileModule.mainHandler().post(() -> callback.onSuccess(result));
        } catch (JSONException | IOException e) {
            FinAppTrace.e("InnerApi", "uploadFile assemble result exception!");
            UploadFileModule.mainHandler().post(() -> callback.onFail());

        }
    }
}
