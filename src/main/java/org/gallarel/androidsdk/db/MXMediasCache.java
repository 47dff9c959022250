/*
 * Downloads media into a per-user cache folder, keeps local files as cached copies of uploaded
 * media, and uploads streams to the homeserver's upload URL. Each running transfer lives in a
 * Transfer record in one of two id-keyed maps; OkHttp calls run on a shared three-thread pool, and
 * each start, progress and end report is posted to the main thread. A cache entry's name is the
 * MD5 of its key (the media URL, plus "#" and a compression type when given) followed by an
 * extension from the MIME type, so every lookup and save must build the key the same way. A
 * download is written to a ".tmp" file and renamed into place, so the cache never holds a partial
 * file under its final name.
 */
package org.gallarel.androidsdk.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.listeners.IMXMediaDownloadListener;
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;
import org.gallarel.androidsdk.util.ContentManager;
import org.gallarel.androidsdk.util.Log;

/**
 * Downloads media into a cache folder (one file per URL) and uploads media to the homeserver,
 * telling listeners of the progress.
 */
public class MXMediasCache {
    private static final String LOG_TAG = MXMediasCache.class.getSimpleName();

    /**
     * Name of the folder inside the app's files directory; each user gets a subfolder under it.
     */
    private static final String MEDIA_FOLDER = "MXMediaStore";

    private final ContentManager mContentManager;

    private final File mMediaFolder;

    /**
     * One OkHttp client for all downloads and uploads, so they share its connection pool.
     */
    private final OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * Downloads, uploads, size computations and clearing all share these three threads, so a
     * fourth job waits until one of them is free.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

    /**
     * Every listener call and every getCachesSize callback is posted here, so all of them run on
     * the main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    // the running transfers by id
    private final Map<String, Transfer> mDownloads = new HashMap<>();
    // how each ended download ended (null: completed), for a listener added after its end: callers add theirs after
    // downloadMedia returns, some from a worker thread
    private final Map<String, String> mEndedDownloads = new HashMap<>();
    /**
     * Running uploads by id. An entry is removed only on the main thread, once its listeners have
     * been told how it ended.
     */
    private final Map<String, Transfer> mUploads = new HashMap<>();

    /**
     * A running download or upload and its listeners.
     */
    private static class Transfer {
        /**
         * Downloads hold IMXMediaDownloadListener objects and uploads hold IMXMediaUploadListener
         * objects; callers cast them back to the right type.
         */
        final List<Object> mListeners = new ArrayList<>();
        /**
         * Percent, 0 to 100. A report is sent only when this value changes, so one transfer gets
         * at most about a hundred progress posts.
         */
        int mProgress = 0;
        /**
         * Bytes read or written so far. Only the worker thread running the transfer increases it.
         */
        int mDone = 0;
        /**
         * Total bytes. It stays -1 until the worker learns the size, and -1 or 0 means unknown, in
         * which case progress stays at 0.
         */
        int mSize = -1;
        /**
         * Reference point for the elapsed time in the stats, in milliseconds.
         */
        long mStartTime = System.currentTimeMillis();
        /**
         * Assigned before the worker runs. It stays null for a download that failed on a URL that
         * could not be parsed.
         */
        Call mCall;
        /**
         * Set by a cancel call. The end of the transfer is then reported as a cancel, whatever the
         * call returned.
         */
        boolean mIsCancelled = false;
    }

    public MXMediasCache(ContentManager contentManager, String userId, Context context) {
        mContentManager = contentManager;
        mMediaFolder = new File(new File(context.getApplicationContext().getFilesDir(), MEDIA_FOLDER), md5(userId));   // hex: decoding a file's content URI keeps it
        // Creates the whole folder path on first use; if it already exists, nothing changes.
        mMediaFolder.mkdirs();
    }

    // ---------------------------------------------------------------------------------------
    // names and URLs

    private static String md5(String value) {
        // The 16-byte digest becomes 32 lowercase hex characters, two per byte. If MD5 or UTF-8 is
        // unavailable, the string's hashCode is used instead, which may start with "-".
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }

    private static String extensionOf(String mimeType) {
        // For example, "image/png" gives ".png". A null MIME type or one the platform does not
        // know gives "", and the name then has no extension.
        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return TextUtils.isEmpty(extension) ? "" : "." + extension;
    }

    private File cacheFileFor(String url, String mimeType) {
        // The same key and MIME type always give the same file. The same key with another MIME
        // type gives a different file, so reads must pass the MIME type used when the file was
        // written.
        return new File(mMediaFolder, md5(url) + extensionOf(mimeType));
    }

    /**
     * @return the URL to download a media (a thumbnail when width and height are positive)
     */
    public String downloadableUrl(String url, int width, int height) {
        if (url == null) {
            return null;
        }
        // Asks for a thumbnail only when both sides are positive; 0 or -1 for either side gives
        // the full-size URL.
        if (width > 0 && height > 0) {
            return mContentManager.getDownloadableThumbnailUrl(url, width, height, ContentManager.METHOD_SCALE);
        }
        return mContentManager.getDownloadableUrl(url, false);
    }

    /**
     * @return the id of the running download of a URL, or null when none runs
     */
    public String downloadIdFromUrl(String url) {
        // Downloads are keyed by the downloadable URL, not the raw one. With a null URL the key is
        // null, and no download is stored under null, so the method returns null.
        String downloadId = url == null ? null : mContentManager.getDownloadableUrl(url, false);
        synchronized (mDownloads) {
            return mDownloads.containsKey(downloadId) ? downloadId : null;
        }
    }

    /**
     * @return the cached file of a media, or null when it is not downloaded
     */
    public File mediaCacheFile(String url, String mimeType) {
        if (url == null) {
            return null;
        }
        // A "file:" URL already points to a local file, so it is checked where it is and not
        // looked up in the cache folder.
        if (url.startsWith("file:")) {
            File file = new File(Uri.parse(url).getPath());
            return file.exists() ? file : null;
        }
        File file = cacheFileFor(url, mimeType);
        return file.exists() ? file : null;
    }

    /**
     * @param compressionType the variant of the media ("origin" for the original)
     */
    public File mediaCacheFileByCompressionType(String url, String compressionType, String mimeType) {
        return mediaCacheFile(compressionType == null ? url : url + "#" + compressionType, mimeType);
    }

    // ---------------------------------------------------------------------------------------
    // saving

    /**
     * Copies a stream into the cache.
     *
     * @return the file URL of the copy, or null on error
     */
    public String saveMedia(InputStream stream, String filename, String mimeType) {
        if (stream == null) {
            return null;
        }
        // A given filename is used as is, so it overwrites any file of that name. Without one, a
        // random UUID name keeps separate saves apart.
        File file = new File(mMediaFolder, (filename != null ? filename : "media_" + UUID.randomUUID() + extensionOf(mimeType)));
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveMedia failed", e);
            return null;
        } finally {
            // The caller's stream is closed here whether the copy worked or failed.
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "saveMedia close failed", e);
            }
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Saves a bitmap as a JPEG in the cache.
     *
     * @return its file URL, or null on error
     */
    public String saveBitmap(Bitmap bitmap, String filename) {
        // Without a filename, the name uses the current time in milliseconds, so two saves in the
        // same millisecond write the same file.
        File file = new File(mMediaFolder, filename != null ? filename : "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality Bitmap.compress takes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveBitmap failed", e);
            return null;
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Keeps a local file as the cached copy of an uploaded media, so that it is not downloaded
     * again.
     */
    public void saveFileMediaForUrl(String mediaUrl, String fileUrl, String mimeType) {
        saveFileMediaForUrl(mediaUrl, fileUrl, -1, -1, mimeType);
    }

    public void saveFileMediaForUrl(String mediaUrl, String fileUrl, int width, int height, String mimeType) {
        saveFileMediaForUrl(mediaUrl, fileUrl, width, height, mimeType, false);
    }

    /**
     * @param keepSource true to copy the local file into the cache and leave it where it is
     */
    public void saveFileMediaForUrl(String mediaUrl, String fileUrl, int width, int height, String mimeType, boolean keepSource) {
        // With a size, the entry is keyed by the thumbnail URL from downloadableUrl, so
        // mediaCacheFile finds it when asked with that same URL.
        String url = (width > 0 && height > 0) ? downloadableUrl(mediaUrl, width, height) : mediaUrl;
        moveToCache(fileUrl, cacheFileFor(url, mimeType), keepSource);
    }

    public void saveFileMediaForUrlByCompressionType(String mediaUrl, String fileUrl, String compressionType, String mimeType) {
        saveFileMediaForUrlByCompressionType(mediaUrl, fileUrl, compressionType, mimeType, false);
    }

    public void saveFileMediaForUrlByCompressionType(String mediaUrl, String fileUrl, String compressionType, String mimeType, boolean keepSource) {
        // Keys the file the same way downloadMedia does with a compression type, so a later
        // download of that variant finds it cached and does not fetch it again.
        moveToCache(fileUrl, cacheFileFor(compressionType == null ? mediaUrl : mediaUrl + "#" + compressionType, mimeType), keepSource);
    }

    private void moveToCache(String fileUrl, File target, boolean keepSource) {
        if (fileUrl == null) {
            return;
        }
        File source = new File(Uri.parse(fileUrl).getPath());
        // A rename is tried first because it moves the file without copying. The source is copied
        // instead when keepSource is true or the rename fails, and nothing happens when the source
        // does not exist.
        if (source.exists() && (keepSource || !source.renameTo(target))) {
            try (InputStream in = new java.io.FileInputStream(source)) {
                saveMedia(in, target.getName(), null);
            } catch (IOException e) {
                Log.e(LOG_TAG, "moveToCache failed", e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // downloads

    public void addDownloadListener(String downloadId, IMXMediaDownloadListener listener) {
        synchronized (mDownloads) {
            Transfer transfer = mDownloads.get(downloadId);
            // A listener is added only while the download runs, or is told the stored result if
            // the download has ended. For an id that is neither running nor in the ended map, the
            // listener is dropped.
            if (transfer != null && listener != null) {
                transfer.mListeners.add(listener);
            } else if (listener != null && mEndedDownloads.containsKey(downloadId)) {
                final String error = mEndedDownloads.get(downloadId);
                // The result is posted, not called here, so the listener always hears on the main
                // thread and only after the lock is released.
                mUiHandler.post(() -> tellEnd(listener, downloadId, false, error));
            }
        }
    }

    public void removeDownloadListener(String downloadId, IMXMediaDownloadListener listener) {
        synchronized (mDownloads) {
            Transfer transfer = mDownloads.get(downloadId);
            if (transfer != null) {
                transfer.mListeners.remove(listener);
            }
        }
    }

    /**
     * @return the progress of a download in percent, -1 when none runs
     */
    public int getProgressValueForDownloadId(String downloadId) {
        synchronized (mDownloads) {
            // Gives -1 both for an unknown id and once a download has ended, because
            // finishDownload removes the entry.
            Transfer transfer = downloadId == null ? null : mDownloads.get(downloadId);
            return transfer == null ? -1 : transfer.mProgress;
        }
    }

    public IMXMediaDownloadListener.DownloadStats getStatsForDownloadId(String downloadId) {
        synchronized (mDownloads) {
            Transfer transfer = downloadId == null ? null : mDownloads.get(downloadId);
            if (transfer == null) {
                return null;
            }
            IMXMediaDownloadListener.DownloadStats stats = new IMXMediaDownloadListener.DownloadStats();
            fillStats(transfer, downloadId, stats);
            return stats;
        }
    }

    private static void fillStats(Transfer transfer, String id, Object stats) {
        // Whole seconds since the transfer started.
        int elapsed = (int) ((System.currentTimeMillis() - transfer.mStartTime) / 1000);
        // Kilobytes per second. For example, 2,097,152 bytes after 4 s gives 2048 / 4 = 512. It is
        // 0 during the first second.
        int bitRate = elapsed > 0 ? transfer.mDone / 1024 / elapsed : 0;
        // Seconds left at the current rate. Continuing the example, a 6,291,456-byte file has
        // 4,194,304 bytes left, which gives 4096 / 512 = 8. It is -1 when the rate or the size is
        // unknown.
        int remaining = (bitRate > 0 && transfer.mSize > 0) ? (transfer.mSize - transfer.mDone) / 1024 / bitRate : -1;
        // A single routine serves both kinds of stats. Any object that is not a DownloadStats is
        // cast to UploadStats.
        if (stats instanceof IMXMediaDownloadListener.DownloadStats) {
            IMXMediaDownloadListener.DownloadStats s = (IMXMediaDownloadListener.DownloadStats) stats;
            s.mDownloadId = id;
            s.mProgress = transfer.mProgress;
            s.mDownloadedSize = transfer.mDone;
            s.mFileSize = transfer.mSize;
            s.mElapsedTime = elapsed;
            s.mBitRate = bitRate;
            s.mEstimatedRemainingTime = remaining;
        } else {
            IMXMediaUploadListener.UploadStats s = (IMXMediaUploadListener.UploadStats) stats;
            s.mUploadId = id;
            s.mProgress = transfer.mProgress;
            s.mUploadedSize = transfer.mDone;
            s.mFileSize = transfer.mSize;
            s.mElapsedTime = elapsed;
            s.mBitRate = bitRate;
            s.mEstimatedRemainingTime = remaining;
        }
    }

    private List<Object> listenersOf(Map<String, Transfer> transfers, String id) {
        synchronized (transfers) {
            Transfer transfer = transfers.get(id);
            // Returns a copy taken under the lock, so the main thread can call listeners while a
            // worker or another caller changes the list.
            return transfer == null ? new ArrayList<>() : new ArrayList<>(transfer.mListeners);
        }
    }

    /**
     * Downloads a media into the cache unless it is there.
     *
     * @return the download id, or null when the media is cached already
     */
    public String downloadMedia(Context context, HomeServerConnectionConfig hsConfig, String url, String mimeType, EncryptedFileInfo encryptedFileInfo) {
        return downloadMedia(context, hsConfig, url, null, mimeType, encryptedFileInfo, null);
    }

    /**
     * Downloads a media into the cache unless it is there, and adds a listener to the download.
     */
    public String downloadMedia(Context context, HomeServerConnectionConfig hsConfig, String url, String mimeType, EncryptedFileInfo encryptedFileInfo,
                                IMXMediaDownloadListener listener) {
        // Passes completeWhenCached as false, so when the media is already cached this returns
        // null and the listener is never called.
        return downloadMedia(context, hsConfig, url, null, mimeType, encryptedFileInfo, null, false, listener);
    }

    /**
     * Downloads a variant of a media into the cache unless it is there.
     *
     * @param params          query parameters of the download (a password, the variant asked...), or null
     * @param compressionType the variant kept in the cache ("origin" for the original), or null
     * @return the download id, or null when the media is cached already
     */
    public String downloadMedia(Context context, HomeServerConnectionConfig hsConfig, String url, Map<String, ?> params, String mimeType,
                                EncryptedFileInfo encryptedFileInfo, String compressionType) {
        return downloadMedia(context, hsConfig, url, params, mimeType, encryptedFileInfo, compressionType, false, null);
    }

    /**
     * Downloads a variant of a media into the cache unless it is there, and adds a listener to the download.
     *
     * @param completeWhenCached when the media is cached already, the listener hears of a download that completes at
     *                           once and its id is returned
     * @return the download id, or null when the media is cached already (and completeWhenCached is false)
     */
    public String downloadMedia(Context context, HomeServerConnectionConfig hsConfig, String url, Map<String, ?> params, String mimeType,
                                EncryptedFileInfo encryptedFileInfo, String compressionType, boolean completeWhenCached,
                                final IMXMediaDownloadListener downloadListener) {
        if (url == null) {
            return null;
        }
        // The cache key uses the raw URL, which is what mediaCacheFile and the save methods are
        // given.
        final String cacheKey = compressionType == null ? url : url + "#" + compressionType;
        // The id uses the downloadable URL instead. Two compression types of the same media
        // therefore get two ids and two separate transfers.
        final String downloadId = compressionType == null ? mContentManager.getDownloadableUrl(url, false) : mContentManager.getDownloadableUrl(url, false) + "#" + compressionType;
        // When completeWhenCached is true, a cached media gives a download that completes at once.
        // Completion is posted, so it reaches the listener after this method has returned its id.
        if (mediaCacheFile(cacheKey, mimeType) != null) {
            if (!completeWhenCached) {
                return null;
            }
            if (downloadListener != null) {
                mUiHandler.post(() -> downloadListener.onDownloadComplete(downloadId));
            }
            return downloadId;
        }
        final File target = cacheFileFor(cacheKey, mimeType);
        final Transfer transfer;
        // The check for a running download and the registration of a new one share one lock. Two
        // callers asking for the same id at once therefore start only one request.
        synchronized (mDownloads) {
            Transfer running = mDownloads.get(downloadId);
            // A second request for a running download only joins it with its listener and gets the
            // same id back.
            if (running != null) {
                if (downloadListener != null) {
                    running.mListeners.add(downloadListener);
                }
                return downloadId;
            }
            transfer = new Transfer();
            if (downloadListener != null) {
                transfer.mListeners.add(downloadListener);
            }
            mDownloads.put(downloadId, transfer);
            // Clears any result of an earlier download with this id, so a listener added later
            // does not hear a stale result.
            mEndedDownloads.remove(downloadId);
        }
        // The compression type does not appear in the request URL. The server is asked for a
        // variant only through params, which are added below as query parameters with their values
        // turned into strings.
        HttpUrl httpUrl = HttpUrl.parse(mContentManager.getDownloadableUrl(url, false));
        if (httpUrl == null) {
            finishDownload(downloadId, "invalid url " + url);
            return downloadId;
        }
        if (params != null) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, ?> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            httpUrl = urlBuilder.build();
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        // The access token is sent as a Bearer header only when the content manager has one.
        if (mContentManager.getAccessToken() != null) {
            builder.header("Authorization", "Bearer " + mContentManager.getAccessToken());
        }
        // Posted before the worker starts, so on the main thread the start report comes before any
        // progress or end report for this id.
        mUiHandler.post(() -> {
            for (Object listener : listenersOf(mDownloads, downloadId)) {
                ((IMXMediaDownloadListener) listener).onDownloadStart(downloadId);
            }
        });
        // The call exists before the worker runs, so cancelDownload can cancel it from now on.
        transfer.mCall = mOkHttpClient.newCall(builder.build());
        mExecutor.execute(() -> {
            // The download is written here first. The cache file exists only after the rename
            // below succeeds, so mediaCacheFile never finds a partial file.
            File tmp = new File(target.getPath() + ".tmp");
            try (Response response = transfer.mCall.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // The error text is the response body when there is one, and the HTTP status
                    // code otherwise.
                    finishDownload(downloadId, body == null ? String.valueOf(response.code()) : body.string());
                    return;
                }
                // contentLength() is -1 when the server sends no length, which leaves progress at
                // 0 for the whole download.
                transfer.mSize = (int) body.contentLength();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[32 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        transfer.mDone += len;
                        // The long multiplication keeps the percentage from overflowing. For
                        // example, 750,000 of 3,000,000 bytes gives 25.
                        int progress = transfer.mSize > 0 ? (int) (transfer.mDone * 100L / transfer.mSize) : 0;
                        // A new stats snapshot is built for each change, so the posted report
                        // holds the values from this moment.
                        if (progress != transfer.mProgress) {
                            transfer.mProgress = progress;
                            final IMXMediaDownloadListener.DownloadStats stats = new IMXMediaDownloadListener.DownloadStats();
                            fillStats(transfer, downloadId, stats);
                            mUiHandler.post(() -> {
                                for (Object listener : listenersOf(mDownloads, downloadId)) {
                                    ((IMXMediaDownloadListener) listener).onDownloadProgress(downloadId, stats);
                                }
                            });
                        }
                    }
                }
                // A failed rename is reported as an error. The temporary file is left where it is.
                if (!tmp.renameTo(target)) {
                    finishDownload(downloadId, "cannot write " + target.getName());
                    return;
                }
                // A null error means the download completed.
                finishDownload(downloadId, null);
            } catch (IOException e) {
                tmp.delete();
                // A cancelled call fails with an IOException. Its error is set to null here, and
                // finishDownload reports it as a cancel.
                finishDownload(downloadId, transfer.mIsCancelled ? null : String.valueOf(e.getMessage()));
            }
        });
        return downloadId;
    }

    private void finishDownload(final String downloadId, final String error) {
        // ended on the UI thread, so a listener added there meanwhile (callers add theirs after downloadMedia returns) is told
        mUiHandler.post(() -> {
            final Transfer transfer;
            synchronized (mDownloads) {
                // The transfer is removed on the main thread, not on the worker. A listener added
                // on the main thread after downloadMedia returned is therefore still in the list
                // when the end is reported.
                transfer = mDownloads.remove(downloadId);
                // Only downloads that were not cancelled are recorded. A listener added after a
                // cancel hears nothing.
                if (transfer != null && !transfer.mIsCancelled) {
                    mEndedDownloads.put(downloadId, error);
                }
            }
            if (transfer == null) {
                return;
            }
            // Listeners are read after the transfer has left the map, so nothing can add to this
            // list any more.
            for (Object o : transfer.mListeners) {
                tellEnd((IMXMediaDownloadListener) o, downloadId, transfer.mIsCancelled, error);
            }
        });
    }

    private static void tellEnd(IMXMediaDownloadListener listener, String downloadId, boolean cancelled, String error) {
        // The order is cancel, then error, then complete. A cancelled download is reported as
        // cancelled even when an error text is present.
        if (cancelled) {
            listener.onDownloadCancel(downloadId);
        } else if (error != null) {
            JsonObject json = new JsonObject();
            json.addProperty("error", error);
            listener.onDownloadError(downloadId, json);
        } else {
            listener.onDownloadComplete(downloadId);
        }
    }

    public void cancelDownload(String downloadId) {
        synchronized (mDownloads) {
            Transfer transfer = downloadId == null ? null : mDownloads.get(downloadId);
            // Only a download with a call can be cancelled. The listeners then hear of it through
            // finishDownload, once the worker's request fails.
            if (transfer != null && transfer.mCall != null) {
                transfer.mIsCancelled = true;
                transfer.mCall.cancel();
            }
        }
    }

    /**
     * Shows a cached image in a view, or downloads it first.
     *
     * @return the download id, or null when the image was cached
     */
    public String loadBitmap(HomeServerConnectionConfig hsConfig, final ImageView imageView, final String url, int rotationAngle,
                             int orientation, final String mimeType, EncryptedFileInfo encryptedFileInfo) {
        // A cached image is decoded and shown at once, on the calling thread. The rotation is
        // applied only on this path; orientation is not used here.
        File file = mediaCacheFile(url, mimeType);
        if (file != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            if (rotationAngle != 0) {
                imageView.setRotation(rotationAngle);
            }
            return null;
        }
        // Both the lookup here and the download use the raw URL with no compression type, so
        // onDownloadComplete finds the same file.
        String downloadId = downloadMedia(imageView.getContext(), hsConfig, url, mimeType, encryptedFileInfo);
        // The listener is added after the download has started. If the download has already ended,
        // addDownloadListener still posts the result, which was recorded in the ended-downloads
        // map.
        addDownloadListener(downloadId, new org.gallarel.androidsdk.listeners.MXMediaDownloadListener() {
            @Override
            public void onDownloadComplete(String id) {
                File downloaded = mediaCacheFile(url, mimeType);
                if (downloaded != null) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(downloaded.getPath()));
                }
            }
        });
        return downloadId;
    }

    // ---------------------------------------------------------------------------------------
    // uploads

    public void addUploadListener(String uploadId, IMXMediaUploadListener listener) {
        synchronized (mUploads) {
            Transfer transfer = mUploads.get(uploadId);
            // There is no ended-uploads record, so a listener added after an upload has ended is
            // never told anything.
            if (transfer != null && listener != null) {
                transfer.mListeners.add(listener);
            }
        }
    }

    public IMXMediaUploadListener.UploadStats getStatsForUploadId(String uploadId) {
        synchronized (mUploads) {
            Transfer transfer = uploadId == null ? null : mUploads.get(uploadId);
            if (transfer == null) {
                return null;
            }
            IMXMediaUploadListener.UploadStats stats = new IMXMediaUploadListener.UploadStats();
            fillStats(transfer, uploadId, stats);
            return stats;
        }
    }

    public void cancelUpload(String uploadId) {
        synchronized (mUploads) {
            Transfer transfer = uploadId == null ? null : mUploads.get(uploadId);
            // The flag is set even before a call exists. The upload's end is then reported as a
            // cancel, whatever the server answered.
            if (transfer != null) {
                transfer.mIsCancelled = true;
                if (transfer.mCall != null) {
                    transfer.mCall.cancel();
                }
            }
        }
    }

    /**
     * Uploads a media to the homeserver's media repository.
     */
    public void uploadContent(InputStream contentStream, String filename, String mimeType, String uploadId, IMXMediaUploadListener listener) {
        upload(contentStream, filename, mimeType, uploadId, null, listener);
    }

    /**
     * Uploads a media; with an API prefix (the net disk) the message it belongs to goes along:
     * its type, room, JSON content, namespace and the extra fields.
     */
    public void uploadContent(InputStream contentStream, String filename, String mimeType, String uploadId, String apiPrefix, String msgType,
                              String roomId, String messageJson, boolean isThumbnail, String nameSpace, Map<String, String> extra,
                              IMXMediaUploadListener listener) {
        Map<String, String> params = new HashMap<>();
        // Without an API prefix, none of the message fields are sent, and only the filename goes
        // in the query.
        if (!TextUtils.isEmpty(apiPrefix)) {
            params.put("msgtype", msgType);
            params.put("room_id", roomId);
            params.put("content", messageJson);
            params.put("thumbnail", String.valueOf(isThumbnail));
            params.put("namespace", nameSpace);
            if (extra != null) {
                params.putAll(extra);
            }
        }
        upload(contentStream, filename, mimeType, uploadId, params, listener);
    }

    /**
     * Uploads a media shared to the net disk.
     */
    public void uploadContent2Share(InputStream contentStream, String filename, String mimeType, String uploadId, String apiPrefix, String msgType,
                                    String roomId, String messageJson, boolean isThumbnail, String nameSpace, Map<String, String> extra,
                                    IMXMediaUploadListener listener) {
        uploadContent(contentStream, filename, mimeType, uploadId, apiPrefix, msgType, roomId, messageJson, isThumbnail, nameSpace, extra, listener);
    }

    private void upload(final InputStream contentStream, String filename, final String mimeType, String uploadId,
                        Map<String, String> params, IMXMediaUploadListener listener) {
        // Without an id, one is made from the current time in milliseconds, so two such uploads in
        // the same millisecond share an id.
        final String id = uploadId != null ? uploadId : "upload_" + System.currentTimeMillis();
        final Transfer transfer = new Transfer();
        if (listener != null) {
            transfer.mListeners.add(listener);
        }
        // Registered before anything is sent, so stats, cancel and listener calls work for this id
        // right away.
        synchronized (mUploads) {
            mUploads.put(id, transfer);
        }
        HttpUrl.Builder urlBuilder = HttpUrl.parse(mContentManager.getUploadUrl()).newBuilder();
        if (filename != null) {
            urlBuilder.addQueryParameter("filename", filename);
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Parameters with a null value are left out of the URL.
                if (entry.getValue() != null) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        // Without a MIME type, the body is sent as generic binary data.
        final MediaType mediaType = MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] buffer = new byte[32 * 1024];
                int len;
                while ((len = contentStream.read(buffer)) != -1) {
                    sink.write(buffer, 0, len);
                    transfer.mDone += len;
                    // Capped at 99 so that progress never shows 100 before the server has
                    // answered. Completion is reported only through onUploadComplete.
                    int progress = transfer.mSize > 0 ? (int) Math.min(99, transfer.mDone * 100L / transfer.mSize) : 0;
                    if (progress != transfer.mProgress) {
                        transfer.mProgress = progress;
                        final IMXMediaUploadListener.UploadStats stats = new IMXMediaUploadListener.UploadStats();
                        fillStats(transfer, id, stats);
                        mUiHandler.post(() -> {
                            for (Object l : listenersOf(mUploads, id)) {
                                ((IMXMediaUploadListener) l).onUploadProgress(id, stats);
                            }
                        });
                    }
                }
            }
        };
        Request.Builder request = new Request.Builder().url(urlBuilder.build()).post(body);
        if (mContentManager.getAccessToken() != null) {
            request.header("Authorization", "Bearer " + mContentManager.getAccessToken());
        }
        // The call is set before the start report and before the worker runs, so cancelUpload can
        // cancel it from now on.
        transfer.mCall = mOkHttpClient.newCall(request.build());
        // Posted before the worker starts, so on the main thread the start report comes before any
        // progress or end report.
        mUiHandler.post(() -> {
            for (Object l : listenersOf(mUploads, id)) {
                ((IMXMediaUploadListener) l).onUploadStart(id);
            }
        });
        mExecutor.execute(() -> {
            int code = -1;
            String error;
            String contentUri = null;
            try {
                // The total size is taken from available(), so the progress percentage is only as
                // exact as the stream's estimate. A value of 0 keeps progress at 0.
                transfer.mSize = contentStream.available();
                try (Response response = transfer.mCall.execute()) {
                    code = response.code();
                    String text = response.body() == null ? "" : response.body().string();
                    // A success response must be a JSON object with "content_uri". If that field
                    // is missing, the response text is reported as the error. If the text is not
                    // JSON, parsing throws, and the exception's message becomes the error while
                    // the HTTP code is kept.
                    if (response.isSuccessful()) {
                        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                        contentUri = json.has("content_uri") ? json.get("content_uri").getAsString() : null;
                        error = contentUri == null ? text : null;
                    } else {
                        error = text;
                    }
                }
            } catch (Exception e) {
                // Network failures, cancellation and parse failures all end up here. The code
                // stays -1 if no response arrived.
                error = String.valueOf(e.getMessage());
            } finally {
                // The stream is closed here in every case, because writeTo reads it but does not
                // close it.
                try {
                    contentStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "upload close failed", e);
                }
            }
            final int serverCode = code;
            final String serverError = error;
            final String uri = contentUri;
            // the upload runs until its listeners are told (a room's sends wait for it, see Room.sendEvent)
            mUiHandler.post(() -> {
                // Removed on the main thread just before the listeners are told, so until then
                // stats and cancel calls still find this upload.
                synchronized (mUploads) {
                    mUploads.remove(id);
                }
                for (Object o : transfer.mListeners) {
                    IMXMediaUploadListener l = (IMXMediaUploadListener) o;
                    // A cancel takes priority over the server's result, so a cancelled upload is
                    // reported as cancelled even if the server stored it.
                    if (transfer.mIsCancelled) {
                        l.onUploadCancel(id);
                    } else if (serverError != null) {
                        l.onUploadError(id, serverCode, serverError);
                    } else {
                        l.onUploadComplete(id, uri);
                    }
                }
            });
        });
    }

    // ---------------------------------------------------------------------------------------
    // size

    /**
     * Computes the size of the cache in the background.
     */
    public void getCachesSize(Context context, final ApiCallback<Long> callback) {
        mExecutor.execute(() -> {
            // Counts only this user's folder. The total is computed on a worker thread and passed
            // to the callback on the main thread.
            final long size = sizeOf(mMediaFolder);
            mUiHandler.post(() -> callback.onSuccess(size));
        });
    }

    private static long sizeOf(File file) {
        // listFiles returns null for a plain file, which then counts with its own length, so the
        // recursion ends at files.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Deletes the cached media.
     */
    public void clear() {
        // Runs on the worker threads, so the main thread never waits on the disk. It deletes each
        // entry directly inside the user's folder.
        mExecutor.execute(() -> {
            File[] children = mMediaFolder.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
        });
    }
}
