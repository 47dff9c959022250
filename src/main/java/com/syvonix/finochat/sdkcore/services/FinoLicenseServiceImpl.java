/*
 * Checks an SDK licence with a remote server and holds the result for later queries. checkAppKey
 * turns the key map into JSON and posts it on a separate thread, then waits for that thread to
 * finish. It reads the "data" field of the reply, passes it through the native decode and parses
 * the result with Gson into a FinoFeature. Only after all of these steps succeed does it set the
 * feature and licensed flag that isLicensed and getFeature return. The SDK key and secret come
 * from native methods as one string, which is split at its first "|".
 */
package com.syvonix.finochat.sdkcore.services;

import android.content.Context;

import com.google.gson.Gson;
import com.syvonix.finochat.finsdkcore.client.IFinoLicenseService;
import com.syvonix.finochat.finsdkcore.model.FinoFeature;
import com.syvonix.finochat.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FinoLicenseServiceImpl implements IFinoLicenseService {

    private native String decode(String s);
    private native String decodeBySMx(String s);

    private static final String LOG_TAG = "FinoLicenseServiceImpl";

    private final String APPKEY_STR = "finochat_appKey";

    /**
     * The server URL can be overridden through the "finochat.license.url" system property.
     * Otherwise the built-in default is used.
     */
    private final String mAppKeyCheckServer = System.getProperty("finochat.license.url", "https://api.sdkvendor.example/api/v1/fdc/sdk/auth/validity");

    private FinoFeature feature = null;

    private boolean appkeyChecker = false;

    /**
     * Prints the native decode of a fixed string on a new thread. This only works when the native
     * methods are bound.
     */
    public static void main(String[] args) {
        final FinoLicenseServiceImpl instance = new FinoLicenseServiceImpl();
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                System.out.println(instance.decode("yWEJTQjT8jZ2L/jRmQlovQOyIQzjcAqdbjk5QPTtKaBzy5Zp0TtaQPZhZeZXITW5X9lvvMvy5U5o5wVHNo4K1A6vZbemi7Pf2v+rocNn2S4d3yP6rzc82mYwCvUUHYFuAA=="));
            }
        };
        new Thread(r).start();
    }

    /**
     * Posts keys to the licence server. Only a 2xx answer whose "data" decodes to the licence's
     * features counts; anything else leaves the SDK unlicensed.
     */
    @Override
    public boolean checkAppKey(Context context, Map<String, String> keys) {
        // Both fields are reset before the request. A failed check therefore never leaves the
        // feature or licensed state from an earlier successful call.
        feature = null;
        appkeyChecker = false;
        // A one-element array lets the lambda store its result, because locals captured by a
        // lambda must be effectively final.
        final String[] answer = new String[1];
        // The request runs on its own thread, since the check is also made on the main thread.
        Thread request = new Thread(() -> answer[0] = requestLicense(new JSONObject(keys).toString()));
        request.start();
        try {
            // The caller blocks here until the request thread ends. The client timeouts are what
            // bound this wait.
            request.join();
            if (answer[0] == null) {
                return false;
            }
            // The JSONObject constructor throws if the body is not a JSON object, and that
            // exception is caught below. optString returns "" when "data" is missing, so the empty
            // check covers both a missing and an empty field.
            String data = new JSONObject(answer[0]).optString("data");
            if (data.isEmpty()) {
                return false;
            }
            // Gson returns null for empty decoded text, which the null check below handles.
            FinoFeature checked = new Gson().fromJson(decode(data), FinoFeature.class);
            if (checked == null) {
                return false;
            }
            // Both fields are set together and only here, so isLicensed() is true exactly when
            // getFeature() holds a parsed feature.
            feature = checked;
            appkeyChecker = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "checkAppKey", e);
        }
        return appkeyChecker;
    }

    /**
     * Builds a new client for each call, with 10-second connect and read timeouts, and posts the
     * keys as UTF-8 JSON. It returns the body text, or null on a non-2xx status, an absent body or
     * any exception.
     */
    private String requestLicense(String keys) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(mAppKeyCheckServer)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), keys))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(LOG_TAG, "checkAppKey: licence server answered " + response.code());
                return null;
            }
            // The body is read inside the try, because try-with-resources closes the response on
            // exit.
            return response.body().string();
        } catch (Exception e) {
            Log.e(LOG_TAG, "checkAppKey", e);
            return null;
        }
    }

    @Override
    public boolean isLicensed() {
        // Reflects only the most recent checkAppKey call and is false before the first one.
        return appkeyChecker;
    }

    @Override
    public FinoFeature getFeature() {
        return feature;
    }

    @Override
    public String decodeKey(String s,int mode) {
        // The mode argument is ignored. The same applies to decodeKeyBySMx.
        return decode(s);
    }

    @Override
    public String decodeKeyBySMx(String s,int mode) {
        return decodeBySMx(s);
    }

    @Override
    public Map<String, String> getSDKKey() {
        // The native string is split at its first "|". For example, "abc|de|f" gives key "abc" and
        // secret "de|f". Without a "|", indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String secretKey = getSDKKeyInfo();
        Map<String,String> map = new HashMap<String,String>();
        map.put("key", secretKey.substring(0, secretKey.indexOf("|")));
        map.put("secret",secretKey.substring(secretKey.indexOf("|") + 1));
        return map;
    }

    @Override
    public Map<String, String> getSDKKeyBySMx() {
        // Same split as getSDKKey, applied to the string from the SMx native variant.
        String secretKey = getSDKKeyInfoBySMx();
        Map<String,String> map = new HashMap<String,String>();
        map.put("key", secretKey.substring(0, secretKey.indexOf("|")));
        map.put("secret", secretKey.substring(secretKey.indexOf("|") + 1));
        return map;
    }

    @Override
    public native String messageDigest(String password);

    public native String getSDKKeyInfo();

    public native String getSDKKeyInfoBySMx();


}
