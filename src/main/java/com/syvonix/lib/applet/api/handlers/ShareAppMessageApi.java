package com.syvonix.lib.applet.api.handlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AppIpcService;
import com.syvonix.lib.applet.ipc.AsyncCallbacks;
import com.syvonix.lib.applet.keyboard.DefaultImageProvider;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.core.ext.GlideKt;

import kotlin.Unit;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;

import org.jetbrains.anko.ToastsKt;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppMessageApi extends BaseApi {

    private static final String TAG = "d";
    private AppApiManager api;
    /**
     * The handler casts this to FinAppHomeActivity for the app info, the default image and the
     * share-finished hook, so it must be that activity.
     */
    private Context context;

    public ShareAppMessageApi(Context context, AppApiManager api) {
        super(context);
        this.context = context;
        this.api = api;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "shareAppMessage",
        };
    }

    private void shareWithImage(FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject param, Bitmap bitmap, ICallback callback) {
        // callInMainProcess supplies the main-process IPC service that the send runs against;
        // bitmap is null for network images.
        api.callInMainProcess("shareAppMessage", appIpcService -> sendShareMessage(appInfo, param, callback, bitmap, activity, appIpcService));
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        if ("shareAppMessage".equals(event)) {
            doShareAppMessage(event, param, callback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void doShareAppMessage(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event));
        // Null or empty parameters fail at once.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }
        boolean isCheck = param.optBoolean("isCheck");
        // A request with isCheck true is answered with onCancel and shares nothing.
        if (isCheck) {
            callback.onCancel();
            return;
        }
        // The cast throws ClassCastException if the context is not a FinAppHomeActivity.
        FinAppInfo appInfo = ((FinAppHomeActivity) context).getAppInfo();
        if (appInfo == null) {
            callback.onFail();
            return;
        }

        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        String imageUrl = param.optString("imageUrl");

        // Network images are passed on without a bitmap; others are loaded locally first
        if (URLUtil.isNetworkUrl(imageUrl)) {
            shareWithImage(activity, appInfo, param, null, callback);
        } else {
            loadShareImage(activity, imageUrl, new FinCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    shareWithImage(activity, appInfo, param, bitmap, callback);
                }

                @Override
                public void onError(int code, String error) {
                    activity.runOnUiThread(() -> showLoadError(activity, callback));
                }

                private void showLoadError(FinAppHomeActivity activity, ICallback callback) {
                    ToastsKt.toast(activity, "获取图片信息失败");
                    callback.onFail();
                }

                @Override
                public void onProgress(int progress, String status) {
                }
            });
        }
    }

    private Object sendShareMessage(FinAppInfo appInfo, JSONObject param, ICallback callback, Bitmap bitmap, FinAppHomeActivity activity, AppIpcService appIpcService) {
        try {
            JSONObject shareParams = new JSONObject();
            try {
                shareParams.put("appTitle", appInfo.getAppTitle());
                shareParams.put("appAvatar", appInfo.getAppAvatar());
                shareParams.put("appId", appInfo.getAppId());
                shareParams.put("userId", appInfo.getUserId());
                // The caller's whole request is forwarded under "params".
                shareParams.put("params", param);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
                return null;
            }

            // All three outcomes call the same hook, so the activity is notified once the share
            // ends, however it ends.
            appIpcService.shareAppMessage(shareParams.toString(), bitmap, new AsyncCallbacks.ShareResultListener() {
                @Override
                public void onFailure() {
                    finishShare();
                }

                @Override
                public void onSuccess(String s) {
                    finishShare();
                }

                @Override
                public void onCancel() {
                    finishShare();
                }

                private void finishShare() {
                    activity.onShareFinished();
                }
            });
            // Sent right after the IPC call returns, before the share result arrives through the
            // listener.
            callback.onSuccess(null);
        } catch (RemoteException e) {
            e.printStackTrace();
            callback.onFail();
        }
        return null;
    }

    @SuppressLint("CheckResult")
    private void loadShareImage(FinAppHomeActivity activity, String path, FinCallback<Bitmap> callback) {
        DefaultImageProvider defaultImageProvider = activity.getDefaultImageProvider();
        // An empty path, which is also what optString gives for a missing "imageUrl", gets the
        // default image.
        if (TextUtils.isEmpty(path)) {
            callback.onSuccess(defaultImageProvider.getDefaultImage());
            return;
        }
        if (URLUtil.isNetworkUrl(path)) {
            GlideKt.safelyLoad(activity, new ShareImageLoader(this, path, callback, defaultImageProvider), () -> fallbackToDefaultImage(callback, defaultImageProvider));
        } else {
            if (path.startsWith("finfile://")) {
                // Temp files live in the user data directory
                path = StringsKt.removePrefix(path, (CharSequence) "finfile://");
                String userPath = this.api.getAppConfig().getUserDataPath(activity);
                Bitmap bitmap = isWithinBase(userPath, userPath + path) ? BitmapFactory.decodeFile(userPath + path) : null;
                if (bitmap == null) {
                    bitmap = defaultImageProvider.getDefaultImage();
                }
                callback.onSuccess(bitmap);
            } else {
                // Other paths are relative to the app's source directory
                if (path.startsWith("/")) {
                    // A leading slash is dropped, so "/img/a.png" becomes "img/a.png" and is read
                    // as base + "img/a.png".
                    path = path.substring(1);
                }
                String base = this.api.getAppConfig().getAppSourcePath(activity);
                Bitmap bitmap = isWithinBase(base, base + path) ? BitmapFactory.decodeFile(base + path) : null;
                if (bitmap == null) {
                    bitmap = defaultImageProvider.getDefaultImage();
                }
                callback.onSuccess(bitmap);
            }
        }
    }

    private static boolean isWithinBase(String base, String filePath) {
        try {
            // A null base is treated as the empty path.
            String root = new File(base == null ? "" : base).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/app2" from matching base
            // "/data/app".
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports the default image as a success; the null return serves as the Unit result.
     */
    private static Unit fallbackToDefaultImage(FinCallback callback, DefaultImageProvider defaultImageProvider) {
        callback.onSuccess(defaultImageProvider.getDefaultImage());
        return null;
    }
}
