/*
 * Uploads local files through the session's media cache and tracks each upload in an ordered map
 * keyed by its id. Shared items are first copied into the cache, then uploaded from the cached
 * copy; a retry uploads that copy again with the namespace saved for the id. The listener hears
 * progress and status changes, and onMessageReady gets the finished message with its uploaded
 * content URI. With a room, an outgoing event is built and optionally stored as sending; on
 * success it gets the uploaded content and is passed to the listener, and on error it is marked
 * undeliverable.
 */
package com.syvonix.finochat.repository.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.syvonix.finochat.model.space.UploadFile;
import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochat.services.ServiceFactory;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener;
import org.gallarel.androidsdk.listeners.MXMediaUploadListener;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.message.FileInfo;
import org.gallarel.androidsdk.rest.model.message.FileMessage;
import org.gallarel.androidsdk.rest.model.message.ImageMessage;
import org.gallarel.androidsdk.rest.model.message.MediaMessage;
import org.gallarel.androidsdk.util.JsonUtils;
import org.gallarel.androidsdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Uploads files to the net disk (the media upload under the API prefix). With a room, the file's message is
 * stored in the room and announced through {@link FileUploadListener#onEventAvailable} once uploaded.
 * Upload status: 1 uploading, 3 cancelled, 4 failed (rspCode holds the server's answer; 406: the disk is full), 5 done.
 */
public class FileUploader {
    private static final String TAG = "FileUploader";

    private final Context context;
    /**
     * Null for uploads to the net disk alone; then no event is built or announced.
     */
    private final Room room;
    /**
     * Taken from the session current at construction; null without one, and then
     * startUpload(items) skips every item and uploadFile lists the file without uploading it.
     */
    private final MXMediasCache mediasCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A LinkedHashMap keeps start order, so getUploadFileList returns the oldest upload first.
     */
    private final HashMap<String, UploadFile> uploadFiles = new LinkedHashMap<>();
    /**
     * The namespace each upload started with, so startUpload(fileId) can upload into the same one.
     */
    private final HashMap<String, String> nameSpaces = new HashMap<>();
    private FileUploadListener listener;
    /**
     * When false the room event is still built and announced, but not stored in the room.
     */
    private boolean storeEvent = true;
    private Function1<MediaMessage, Unit> onMessageReady;

    public FileUploader(Context context) {
        this(context, null);
    }

    public FileUploader(Context context, Room room) {
        this.context = context;
        this.room = room;
        MXSession session = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        mediasCache = session == null ? null : session.getMediasCache();
    }

    public HashMap<String, UploadFile> getUploadFiles() {
        return uploadFiles;
    }

    public List<UploadFile> getUploadFileList() {
        // A copy, so callers can't change the tracked map through it.
        return new ArrayList<>(uploadFiles.values());
    }

    public FileUploadListener getListener() {
        return listener;
    }

    public void setListener(FileUploadListener listener) {
        this.listener = listener;
    }

    public void setStoreEvent(boolean storeEvent) {
        this.storeEvent = storeEvent;
    }

    public Function1<MediaMessage, Unit> getOnMessageReady() {
        return onMessageReady;
    }

    public void setOnMessageReady(Function1<MediaMessage, Unit> onMessageReady) {
        this.onMessageReady = onMessageReady;
    }

    /**
     * Copies each item into the media cache and uploads it.
     */
    public void startUpload(List<SharedDataItem> items) {
        if (items == null) {
            return;
        }
        for (SharedDataItem item : items) {
            String mimeType = item.getMimeType(context);
            ResourceUtils.Resource resource = ResourceUtils.openResource(context, item.getUri(), mimeType);
            // Items that can't be opened are skipped without any status.
            if (resource == null || mediasCache == null) {
                continue;
            }
            // The content is copied into the cache before the resource is closed; a null URL makes
            // uploadFile return without listing the item.
            String url = mediasCache.saveMedia(resource.mContentStream, null, mimeType);
            resource.close();
            // Example: "a&b=1%.pdf" is uploaded as "a_b_1_.pdf".
            String fileName = item.getFileName(context).replace("&", "_").replace("=", "_").replace("%", "_");
            uploadFile(fileName, url == null ? null : Uri.parse(url).getPath(), mimeType, false, item.getNameSpace());
        }
    }

    /**
     * Uploads again a file that was cancelled or failed.
     */
    public void startUpload(String fileId) {
        // An unknown id, including one already cancelled, is ignored.
        UploadFile file = uploadFiles.get(fileId);
        if (file != null) {
            uploadFile(file.getName(), Uri.parse(file.getUrl()).getPath(), file.getMimeType(), false, nameSpaces.get(fileId));
        }
    }

    /**
     * Stops the upload and drops it from the list.
     */
    public void cancelUpload(String fileId) {
        // Removed before cancelling, so the file leaves the list at once and can't be retried by
        // this id afterwards.
        UploadFile file = uploadFiles.remove(fileId);
        if (file != null) {
            file.setCanceled(true);
            if (mediasCache != null) {
                mediasCache.cancelUpload(fileId);
            }
            onStatusChanged(file, 3);
        }
    }

    /**
     * Uploads the local file at path under the name body.
     *
     * @param isEncrypted marks the content as a secret key file
     */
    public void uploadFile(String body, String path, String mimeType, boolean isEncrypted, String nameSpace) {
        // A null path records nothing and reports nothing.
        if (path == null) {
            return;
        }
        final File local = new File(path);
        final InputStream stream;
        try {
            stream = new FileInputStream(local);
        } catch (Exception e) {
            // An unreadable file is only logged; it never enters the list.
            Log.e(TAG, "uploadFile failed with " + e.getMessage());
            return;
        }
        // The local file URI serves as the message URL until the upload completes.
        final String url = Uri.fromFile(local).toString();
        final MediaMessage message;
        // Images get an ImageMessage without info; every other type gets a FileMessage with its
        // mime type and byte size.
        if (mimeType != null && mimeType.startsWith("image/")) {
            message = new ImageMessage();
        } else {
            FileMessage fileMessage = new FileMessage();
            fileMessage.info = new FileInfo();
            fileMessage.info.mimetype = mimeType;
            fileMessage.info.size = local.length();
            message = fileMessage;
        }
        message.url = url;
        message.body = body;

        final UploadFile uploadFile = new UploadFile(url, body == null ? "" : body, url, mimeType == null ? "" : mimeType, false, 0, 0);
        // Listed before the upload starts, so it shows even if no upload can start.
        uploadFiles.put(uploadFile.getId(), uploadFile);
        nameSpaces.put(uploadFile.getId(), nameSpace);

        // A room requires a current session here.
        final Event event = room == null ? null : new Event(message, ServiceFactory.getInstance().getSessionManager().getCurrentSession().getMyUserId(), room.getRoomId());
        if (event != null) {
            event.mSentState = Event.SentState.SENDING;
            if (storeEvent) {
                room.storeOutgoingEvent(event);
            }
        }
        // The message JSON goes with the upload as extra content; isSecretKey is added only for
        // encrypted uploads.
        JsonElement json = new Gson().toJsonTree(message);
        if (isEncrypted) {
            json.getAsJsonObject().addProperty("isSecretKey", true);
        }
        // Without a cache the entry stays listed, but no upload starts and no status follows.
        if (mediasCache == null) {
            return;
        }
        // The upload id is the entry's id, so cancelUpload can reach this upload through the
        // cache.
        mediasCache.uploadContent(stream, body, mimeType, uploadFile.getId(), RetrofitUtil.PREFIX, message.msgtype,
                room == null ? null : room.getRoomId(), new Gson().toJson(json), false, nameSpace == null ? "" : nameSpace, null,
                new MXMediaUploadListener() {
                    @Override
                    public void onUploadStart(String uploadId) {
                        onStatusChanged(uploadFile, 1);
                    }

                    @Override
                    public void onUploadProgress(String uploadId, IMXMediaUploadListener.UploadStats stats) {
                        // Progress reports without stats are ignored.
                        if (stats != null) {
                            onProgressChanged(uploadFile, stats.mProgress);
                        }
                    }

                    @Override
                    public void onUploadCancel(String uploadId) {
                        // Each terminal callback closes the input stream.
                        closeQuietly(stream);
                        onStatusChanged(uploadFile, 3);
                    }

                    @Override
                    public void onUploadError(String uploadId, int rspCode, String serverErrorMessage) {
                        closeQuietly(stream);
                        // The server's code is kept for the UI, e.g. 406 when the disk is full.
                        uploadFile.setRspCode(rspCode);
                        if (event != null) {
                            event.mSentState = Event.SentState.UNDELIVERABLE;
                        }
                        onStatusChanged(uploadFile, 4);
                    }

                    @Override
                    public void onUploadComplete(String uploadId, final String contentUri) {
                        closeQuietly(stream);
                        // Completion runs on the main thread, so listeners get the finished state
                        // there.
                        mainHandler.post(() -> {
                            uploadFile.setNetdiskID(contentUri);
                            mediasCache.saveFileMediaForUrl(contentUri, url, mimeType);
                            // Switched to the content URI before onMessageReady and the event
                            // update, so both see the uploaded address.
                            message.url = contentUri;
                            // Forced to 100 in case the last progress report fell short.
                            onProgressChanged(uploadFile, 100);
                            onStatusChanged(uploadFile, 5);
                            if (onMessageReady != null) {
                                onMessageReady.invoke(message);
                            }
                            if (event != null) {
                                event.updateContent(JsonUtils.toJson(message));
                                ArrayList<String> roomIds = new ArrayList<>();
                                // Only this uploader's room is named.
                                roomIds.add(room.getRoomId());
                                if (listener != null) {
                                    listener.onEventAvailable(event, roomIds);
                                }
                            }
                        });
                    }
                });
    }

    private void onProgressChanged(UploadFile file, int progress) {
        // The file is updated before the listener is told, so a listener reading it sees the new
        // value.
        file.setProgress(progress);
        if (listener != null) {
            listener.onProgressChanged(file.getId(), progress);
        }
    }

    private void onStatusChanged(UploadFile file, int status) {
        file.setStatus(status);
        if (listener != null) {
            listener.onStatusChanged(file.getId(), status);
        }
    }

    private static void closeQuietly(InputStream stream) {
        // Close failures are ignored; the upload result is already known.
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }
}
