/*
 * Serves the "request" call, which sends one HTTP request and returns its response as JSON. It
 * reads url, header, data, method and responseType from the parameter object, and refuses the URL
 * unless the domain checker from SdkVersionUtils accepts it. It then builds an OkHttp request and
 * hands it to HttpUtils.enqueue. OkHttp answers on its own thread, and every outcome is posted to
 * the shared HANDLER before the ICallback is called. On success the callback gets a JSONObject
 * with statusCode, data (the body as text) and header (each response header name mapped to a
 * value).
 */
package com.syvonix.lib.applet.api.download;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.core.domain.DomainChecker;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.store.SdkVersionUtils;
import com.syvonix.lib.applet.utils.HttpUtils;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestModule extends BaseApi {

    public RequestModule(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"request"};
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {

        //1. 参数处理
        String url = param.optString("url");
        DomainChecker checker = SdkVersionUtils.getDomainChecker();
        // If no checker is installed, every request fails here and nothing is sent.
        if (checker == null) {
            callback.onFail();
            return;
        }
        if (!checker.checkRequest(url)) {
            callback.onFail();
            return;
        }
        JSONObject header = param.optJSONObject("header");
        String requestData = param.optString("data");
        String responseType = param.optString("responseType");

        Headers headers = Headers.of(HttpUtils.jsonToMap(header));

        //2. 请求构建
        Request.Builder builder = new Request.Builder();
        // Caller headers go in first, so the User-Agent set below with header() replaces any
        // User-Agent the caller passed.
        builder.headers(headers);

        String method = param.optString("method");
        // Only the exact string "GET" takes the first branch. Any other value, including lowercase
        // "get", gets a body built from the data string.
        if (TextUtils.isEmpty(method)) {
            method = "GET";
        }
        if ("GET".equals(method)) {
            builder.header("User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36");
            builder.url(url);
            builder.get();
        } else {
            // mediaType stays null unless the header object has a "content-type" key, matched
            // case-sensitively. The header itself is still sent through the Headers above either
            // way.
            MediaType mediaType = null;
            if (header != null) {
                String contentType = header.optString("content-type");
                if (!TextUtils.isEmpty(contentType)) {
                    mediaType = MediaType.parse(contentType);
                }
            }
            final RequestBody requestBody = RequestBody.create(mediaType, requestData);
            builder.header("User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36");
            builder.url(url);
            // OkHttp rejects a body on HEAD, so HEAD is sent with null. Other methods, such as
            // POST or PUT, carry the data string.
            builder.method(method, "HEAD".equals(method) ? null : requestBody);
        }

        //3. 请求发送
        HttpUtils.enqueue(builder.build(), new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                HANDLER.post(() -> {
                    callback.onFail();
                    FinAppTrace.e("RequestModule", "request onFailure : " + e.getLocalizedMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject();
                    result.put("statusCode", response.code());

                    String resultData;
                    ResponseBody responseBody = response.body();
                    // A missing body is reported as an empty data string rather than as a failure.
                    if (responseBody == null) {
                        resultData = "";
                    } else if ("arraybuffer".equals(responseType)) {
                        // "arraybuffer" yields the text form of the byte array: bytes 1 and 2
                        // become "[1, 2]".
                        resultData = Arrays.toString(responseBody.bytes());
                    } else if ("text".equals(responseType)) {
                        // string() consumes the body, so it is read once on whichever branch
                        // applies.
                        resultData = responseBody.string();
                    } else {
                        resultData = responseBody.string();
                    }
                    FinAppTrace.d("RequestModule", "data length : " + resultData.length());
                    result.put("data", resultData);
                    final JSONObject headerPairs = new JSONObject();
                    Headers headers = response.headers();
                    // JSONObject.put overwrites by name, so a repeated header such as Set-Cookie
                    // keeps only its last value.
                    for (int i = 0, count = headers.size(); i < count; i++) {
                        headerPairs.put(headers.name(i), headers.value(i));
                    }
                    result.put("header", headerPairs);
                    HANDLER.post(() -> {
                        callback.onSuccess(result);
                        FinAppTrace.d("RequestModule", "request onResponse : " + result.toString());
                    });
                } catch (JSONException | IOException e) {
                    HANDLER.post(() -> {
                        FinAppTrace.e("RequestModule", "request onResponse : " + e);
                        callback.onFail();
                    });
                }
            }
        });
    }

}
