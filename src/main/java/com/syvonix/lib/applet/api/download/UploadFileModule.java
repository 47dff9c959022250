package com.syvonix.lib.applet.api.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.core.domain.DomainChecker;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.store.SdkVersionUtils;
import com.syvonix.lib.applet.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UploadFileModule extends BaseApi {

    /**
     * Supplies the app config that names the file store dir.
     */
    private AppApiManager apiHost;

    public UploadFileModule(Context context, AppApiManager apiHost) {
        super(context);
        this.apiHost = apiHost;
    }

    // Lets the upload callback post results on the shared main-thread handler.
    static Handler mainHandler() {
        return HANDLER;
    }

    @Override
    public String[] apis() {
        return new String[]{"uploadFile"};
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {

        //1. 参数处理
        String url = param.optString("url");
        DomainChecker checker = SdkVersionUtils.getDomainChecker();
        if (checker == null) {
            callback.onFail();
            return;
        }
        if (!checker.checkUpload(url)) {
            callback.onFail();
            return;
        }

        String filePath = param.optString("filePath");
        String name = param.optString("name");
        JSONObject header = param.optJSONObject("header");
        JSONObject formData = param.optJSONObject("formData");
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail();
            return;
        }
        String finDir = apiHost.getAppConfig().getFileStoreDir(getContext());
        if (filePath.startsWith("finfile://")) {
            String tmpWxFilePath = filePath.substring("finfile://".length());
            File storeFile = resolveInStoreDir(finDir, tmpWxFilePath);
            if (storeFile == null) {
                callback.onFail();
                return;
            }
            filePath = storeFile.getAbsolutePath();
        } else {
            if (filePath.startsWith("file:")) {
                // Only the scheme text is removed, so "file:/sdcard/a.jpg" becomes
                // "/sdcard/a.jpg".
                filePath = filePath.substring("file:".length());
            }
            File storeFile = resolveLocalInStoreDir(finDir, filePath);
            if (storeFile == null) {
                callback.onFail();
                return;
            }
            filePath = storeFile.getAbsolutePath();
        }

        // formData fields are added as plain form parts after the file part, in the map's
        // iteration order.
        final Map<String, String> formDataMap = HttpUtils.jsonToMap(formData);
        final Headers headers = Headers.of(HttpUtils.jsonToMap(header));

        //2. 请求构建
        File file = new File(filePath);
        //TODO MediaType hardcode
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);

        MultipartBody.Builder multBuilder = new MultipartBody.Builder();
        multBuilder.setType(MultipartBody.FORM);
        // The part is named by the caller's name, and its filename is the last segment of the
        // resolved path.
        multBuilder.addFormDataPart(name, file.getName(), fileBody);
        for (Map.Entry<String, String> entry : formDataMap.entrySet()) {
            multBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        Request.Builder builder = new Request.Builder();
        builder.headers(headers);
        builder.url(url);
        builder.post(multBuilder.build());

        //3. 请求发送
        HttpUtils.enqueue(builder.build(), new UploadFileCallback(this, callback));
    }

    /**
     * Returns the canonical target only when it is the store dir itself or lies below it, and null
     * otherwise or on IOException. Both paths are canonicalized first, so ".." segments and
     * symbolic links are resolved before the comparison.
     */
    private static File resolveInStoreDir(String dir, String relativePath) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(dir, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            String targetPath = target.getPath();
            // The trailing separator stops a sibling such as D2/x from matching base D by plain
            // string prefix.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (targetPath.equals(basePath) || targetPath.startsWith(prefix)) {
                return target;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Of the app's private storage only the store dir may be sent; a file outside that storage, such as the
     * file: path chooseVideo answers when its copy fails, is sent as given.
     */
    private File resolveLocalInStoreDir(String dir, String path) {
        File file = new File(path);
        // A relative path is treated as relative to the store dir and gets the same containment
        // check.
        if (!file.isAbsolute()) {
            return resolveInStoreDir(dir, path);
        }
        try {
            String basePath = new File(dir).getCanonicalPath();
            File target = file.getCanonicalFile();
            String targetPath = target.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // The app's private data dir, canonicalized, is used to tell private files from
            // outside ones.
            String dataPrefix = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            // Accepted cases: the store dir itself, anything under it, or any canonical path
            // outside the app's data dir. Other files under the data dir give null.
            if (targetPath.equals(basePath) || targetPath.startsWith(prefix) || !targetPath.startsWith(dataPrefix)) {
                return target;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

}
