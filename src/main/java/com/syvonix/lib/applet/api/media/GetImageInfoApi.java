package com.syvonix.lib.applet.api.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.utils.HttpUtil;
import com.syvonix.lib.applet.utils.IOUtils;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageInfoApi extends BaseApi {
    /**
     * Cache directory resolved once at construction; downloaded images are written here.
     */
    private String storageDir;
    private AppApiManager appApiManager;

    public GetImageInfoApi(Context context, AppApiManager apiManager) {
        super(context);
        storageDir = StorageUtil.getCacheDir(context).getAbsolutePath();
        this.appApiManager = apiManager;
    }

    @Override
    public String[] apis() {
        return new String[]{"getImageInfo"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String path = param.optString("src");
        if (TextUtils.isEmpty(path)) {
            callback.onFail();
            return;
        }

        // URLUtil.isNetworkUrl is true only for http and https URLs, so only those take the
        // download path.
        if (!URLUtil.isNetworkUrl(path)) {
            if (path.startsWith("finfile://")) {
                String fileName = path.substring("finfile://".length());
                if (TextUtils.isEmpty(fileName)) {
                    callback.onFail();
                    return;
                }
                String dir = null;
                if (fileName.startsWith("tmp_")) {
                    dir = appApiManager.getAppConfig().getTempDirPath(getContext());
                } else if (fileName.startsWith("store_")) {
                    dir = appApiManager.getAppConfig().getStoreDirPath(getContext());
                }
                if (dir == null || !isInsideDir(dir, fileName)) {
                    callback.onFail();
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dir + fileName, options);
                // decodeFile sets outWidth and outHeight to -1 when it can't read the file, so a
                // missing or non-image file fails here.
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    callback.onFail();
                    return;
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("width", options.outWidth);
                    result.put("height", options.outHeight);
                    result.put("path", path);
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FinAppTrace.e("InnerApi", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Any other non-network string, a plain path or another scheme alike, is passed
                // straight to decodeFile as a file path.
                BitmapFactory.decodeFile(path, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    callback.onFail();
                    return;
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("width", options.outWidth);
                    result.put("height", options.outHeight);
                    result.put("path", path);
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FinAppTrace.e("InnerApi", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
            }
        } else {
            downloadImage(path, callback);
        }

    }

    /**
     * Same canonical-path check as in ChooseVideoApi: the resolved target must lie strictly below
     * dir, so .. segments that escape it, or an empty name, return false.
     */
    private static boolean isInsideDir(String dir, String fileName) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + fileName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadImage(String url, final ICallback callback) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        HttpUtil.enqueue(builder.build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                String path = null;
                try {
                    // The file is named by the current time in milliseconds, with no extension,
                    // and this is the path reported on success.
                    File file = new File(storageDir, String.valueOf(System.currentTimeMillis()));
                    String filePath = file.getAbsolutePath();
                    is = response.body().byteStream();
                    // A non-success HTTP status is turned into an IOException so it takes the same
                    // failure path as a read error.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected response " + response.code());
                    }
                    fos = new FileOutputStream(filePath);
                    byte[] b = new byte[4096];
                    int len = 0;
                    // read returns -1 only at end of stream; a zero-byte read just loops again.
                    while((len = is.read(b)) >= 0) {
                        fos.write(b, 0, len);
                    }
                    fos.flush();
                    path = filePath;
                } catch (IOException e) {
                    // path stays null, so the callback reports a failure
                } finally {
                    // Both streams are closed whether the copy succeeded or not.
                    IOUtils.closeQuietly(is, fos);
                }

                final String finalPath = path;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // A downloaded body that can't be decoded is still reported as success,
                        // with width and height left at -1 by the bounds-only decode.
                        if (!TextUtils.isEmpty(finalPath)) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(finalPath, options);
                            JSONObject result = new JSONObject();
                            try {
                                result.put("width", options.outWidth);
                                result.put("height", options.outHeight);
                                result.put("path", finalPath);
                                callback.onSuccess(result);
                                // Returning here skips the onFail below, which otherwise covers
                                // both an empty path and a JSON error.
                                return;
                            } catch (JSONException e) {
                                FinAppTrace.e("InnerApi", "getImageInfo assemble result exception!");
                            }
                        }
                        callback.onFail();
                    }
                });
            }
        });
    }
}
