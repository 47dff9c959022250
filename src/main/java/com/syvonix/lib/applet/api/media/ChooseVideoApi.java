package com.syvonix.lib.applet.api.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.AppApiManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.keyboard.DefaultImageProvider;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.utils.BitmapFileUtils;
import com.syvonix.lib.applet.utils.PermissionUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseVideoApi extends BaseApi {

    private Activity activity;
    /**
     * One retriever is reused for every result; buildVideoResult is reached only through the
     * executor, whose single thread keeps calls to it from overlapping.
     */
    private MediaMetadataRetriever retriever;

    /**
     * Output path of the last camera capture, set in captureVideo before the camera intent starts
     * and read when request code 2 returns.
     */
    private String videoPath;
    private AppApiManager appApiManager;
    /**
     * Single worker thread, so copying, hashing and frame extraction stay off the calling thread
     * and run one at a time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public ChooseVideoApi(Activity activity, AppApiManager apiManager) {
        super(activity);
        this.activity = activity;
        appApiManager = apiManager;
        retriever = new MediaMetadataRetriever();
    }

    @Override
    public String[] apis() {
        return new String[]{"chooseVideo", "previewVideo"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        if ("chooseVideo".equals(event)) {
            showSourceSheet(param, callback);
        } else if ("previewVideo".equals(event)) {
            previewVideo(param, callback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // Any non-OK result, such as the user backing out of the picker or camera, is reported as
        // a cancel before the request code is looked at.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        switch (requestCode) {
            // Request code 1 comes from pickVideo: the picked content Uri is turned into a file
            // path here, and only the heavier work goes to the executor.
            case 1 : {
                if (data == null) {
                    callback.onFail();
                    return;
                }
                Uri uri = data.getData();
                final String path = BitmapFileUtils.getPathFromUri(activity, uri);
                if (path == null || path.isEmpty()) {
                    callback.onFail();
                    return;
                }
                executor.execute(() -> processPickedVideo(path, callback));
            }
                break;
            // Request code 2 comes from captureVideo, whose output path was stored in videoPath;
            // the intent data is not read on this path.
            case 2 : {
                if (videoPath == null) {
                    callback.onFail();
                    return;
                }
                executor.execute(() -> processCapturedVideo(callback));
            }
            break;
        }
    }

    private void processCapturedVideo(ICallback callback) {
        buildVideoResult(videoPath, callback);
    }

    private void processPickedVideo(String path, ICallback callback) {
        buildVideoResult(path, callback);
    }

    private void previewVideo(JSONObject param, ICallback callback) {
        String url = param.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            FinAppTrace.w("InnerApi", "urls is null");
            callback.onFail();
            return;
        }

        param.optBoolean("autoplay", false);
        if (url.startsWith("finfile://")) {
            String path = appApiManager.getAppConfig().getTempDirPath(activity);
            String fileName = url.substring("finfile://".length());
            if (!isInsideDir(path, fileName)) {
                callback.onFail();
                return;
            }
            url = path + fileName;
        }
        ArrayList<MediaViewerData> mediaList = new ArrayList<>();
        // The viewer gets a one-item list and starts at index 0; success is reported as soon as it
        // is launched, not when viewing ends.
        mediaList.add(new MediaViewerData(2, url));
        MediaViewerActivity.Companion.start(activity, mediaList, 0, null, appApiManager.getAppConfig().getStoreDirPath(activity));
        callback.onSuccess(new JSONObject());
    }

    /**
     * Rejects names that climb out of dir: both paths are canonicalised, which resolves ..
     * segments, and the target must start with the base plus a separator. For dir /t/ and name
     * ../x the target is /x and fails; an empty name resolves to /t itself and also fails because
     * the separator is required. An IOException also yields false.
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

    /**
     * Runs on the executor thread; the loading toast and the callbacks are posted through HANDLER,
     * and on both paths the toast is hidden before the callback. activity must be a
     * FinAppHomeActivity for the cast below.
     */
    private void buildVideoResult(String path, ICallback callback) {
        if (TextUtils.isEmpty(path)) {
            callback.onFail();
            return;
        }

        final DefaultImageProvider loading = ((FinAppHomeActivity) activity).getDefaultImageProvider();
        HANDLER.post(() -> ChooseVideoApi.this.showLoading(loading));
        try {
            retriever.setDataSource(path);

            // Naming the copy by the file's MD5 gives the same video the same tmp_ name each time
            // it is chosen: tmp_, then the hash, then whatever getExtension returns.
            String md5 = BitmapFileUtils.getFileMd5(new File(path));
            String ext = BitmapFileUtils.getExtension(path);
            String videoFileName = "tmp_" + md5 + ext;
            String tmpPath = appApiManager.getAppConfig().getTempDirPath(activity);
            File videoFile = new File(tmpPath, videoFileName);
            String tempFilePath;
            // If the copy fails, the result falls back to a file: URL of the original path instead
            // of failing the call.
            if (BitmapFileUtils.copyFile(path, videoFile.getAbsolutePath())) {
                tempFilePath = "finfile://" + videoFileName;
            } else {
                tempFilePath = "file:" + path;
            }

            // A negative time lets the retriever return any frame it considers representative; the
            // width and height reported are this frame's, taken before scaling.
            Bitmap bitmap = retriever.getFrameAtTime(-1L);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The cover is a quarter of each side, so 1920x1080 becomes 480x270; integer division
            // drops any remainder.
            bitmap = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false);
            // A random UUID plus the time makes every cover name distinct, even for the same
            // video, unlike the hash-named copy.
            String fileName = "tmp_" + UUID.randomUUID() + System.currentTimeMillis() + ".png";
            // PNG is lossless, so the quality value 50 has no effect on the saved cover.
            BitmapFileUtils.saveBitmap(new File(tmpPath, fileName), bitmap, Bitmap.CompressFormat.PNG, 50);
            String coverImagePath = "finfile://" + fileName;
            JSONObject result = new JSONObject();
            result.put("tempFilePath", tempFilePath);
            result.put("coverImagePath", coverImagePath);
            // Duration is the retriever's millisecond metadata string parsed to int; if the value
            // is absent, parseInt throws and the catch below reports failure.
            result.put("duration", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            // The size is read from the source file, which any temp copy matches.
            result.put("size", BitmapFileUtils.getFileSize(path));
            result.put("width", width);
            result.put("height", height);

            HANDLER.post(loading::hideToast);
            HANDLER.post(() -> deliverResult(callback, result));
        } catch (Exception e) {
            FinAppTrace.e("InnerApi", "chooseVideo assemble result exception!");
            HANDLER.post(loading::hideToast);
            HANDLER.post(callback::onFail);
        }
    }

    private static void showLoading(DefaultImageProvider provider) {
        JsonObject loading = new JsonObject();
        loading.addProperty("title", "加载中");
        loading.addProperty("image", "loading");
        provider.showToast(true, loading.toString());
    }

    private static void deliverResult(ICallback callback, JSONObject result) {
        callback.onSuccess(result);
    }

    /**
     * One menu item is added per recognised sourceType entry, using the entry's index as the item
     * id. The Cancel item takes the array length as its id, so it cannot clash with them.
     * Unrecognised entries are skipped, so an array with neither album nor camera still shows a
     * sheet holding only Cancel.
     */
    private void showSourceSheet(JSONObject param, ICallback callback) {
        JSONArray sourceArray = param.optJSONArray("sourceType");
        if (sourceArray == null) {
            callback.onFail();
            return;
        }
        int length = sourceArray.length();
        if (length < 1) {
            callback.onFail();
            return;
        }
        List<MenuItem> list = new ArrayList<MenuItem>();
        String titleItem;
        for (int i = 0; i < length; i++) {
            titleItem = sourceArray.optString(i);
            if ("album".equals(titleItem)) {
                list.add(new com.kennyc.bottomsheet.menu.BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_album), null));
            } else if ("camera".equals(titleItem)) {
                list.add(new com.kennyc.bottomsheet.menu.BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_camera), null));
            }
        }
        list.add(new com.kennyc.bottomsheet.menu.BottomSheetMenuItem(getContext(), length, activity.getString(R.string.fin_applet_cancel), null));
        com.kennyc.bottomsheet.BottomSheet.Builder bottomSheet = new com.kennyc.bottomsheet.BottomSheet.Builder(getContext());
        bottomSheet.setMenuItems(list);
        bottomSheet.setListener(new com.kennyc.bottomsheet.BottomSheetListener() {
            // Stops a cancel being reported twice: any selection sets it, so a later dismissal
            // sends nothing.
            private boolean handled;

            @Override
            public void onSheetShown(com.kennyc.bottomsheet.BottomSheet bottomSheetFragment, Object object) {
            }

            @Override
            public void onSheetItemSelected(com.kennyc.bottomsheet.BottomSheet bottomSheetFragment, MenuItem item, Object object) {
                // Selection is matched by title; Cancel and unknown titles report a cancel.
                handled = true;
                String title = item.getTitle().toString();
                if (activity.getString(R.string.fin_applet_album).equals(title)) {
                    // The picker is started only from the callback handed to PermissionUtils, not
                    // directly here.
                    PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this::pickVideo);
                } else if (activity.getString(R.string.fin_applet_camera).equals(title)) {
                    PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, () -> captureVideo(param));
                } else {
                    callback.onCancel();
                }
            }

            @Override
            public void onSheetDismissed(com.kennyc.bottomsheet.BottomSheet bottomSheetFragment, Object object, int dismissEvent) {
                if (!handled) {
                    handled = true;
                    callback.onCancel();
                }
            }

            private Unit captureVideo(JSONObject param) {
                Uri uri;
                // The output Uri depends on the platform level. Q and above use a MediaStore
                // entry, N up to Q a content Uri from getUriForFile, and older releases a raw file
                // Uri. Each branch sets videoPath to the matching file path.
                int sdk = android.os.Build.VERSION.SDK_INT;
                if(sdk >= Build.VERSION_CODES.Q)
                {
                    uri = BitmapFileUtils.createMediaStoreUri(activity, System.currentTimeMillis() + ".mp4", "video/mp4");
                    videoPath = BitmapFileUtils.getPathFromUri(activity, uri);
                }
                else if (sdk >= Build.VERSION_CODES.N) {
                    File videoFile = BitmapFileUtils.createFile(System.currentTimeMillis() + ".mp4");
                    uri = BitmapFileUtils.getUriForFile(activity, videoFile);
                    videoPath = videoFile.getAbsolutePath();
                } else {
                    File videoFile = BitmapFileUtils.createFile(System.currentTimeMillis() + ".mp4");
                    uri = Uri.fromFile(videoFile);
                    videoPath = videoFile.getAbsolutePath();
                }

                param.optString("camera", "back");
                // maxDuration defaults to 60 and becomes the capture's duration limit, which
                // EXTRA_DURATION_LIMIT reads in seconds; a quality of 0 requests low quality.
                int maxDuration = param.optInt("maxDuration", 60);
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                activity.startActivityForResult(intent, 2);
                return null;
            }

            private Unit pickVideo() {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("video/*");
                activity.startActivityForResult(photoPickerIntent, 1);
                return null;
            }
        });
        bottomSheet.show();
    }
}
