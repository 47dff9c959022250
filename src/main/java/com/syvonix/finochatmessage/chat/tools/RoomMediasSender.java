/*
 * Queues shared items in `mItems` and sends them strictly one after another. The items come from
 * an intent, the intent's extras bundle or a direct call. `sendMedias()` posts work for the head
 * item to one background handler thread that all instances share; that work dispatches by mime
 * type to the text, image, video or generic file sender. Each sender caches the content, queues
 * the upload on the UI thread through the fragment's message send service, and then calls
 * `sendNextMedia`, which drops the head and re-enters `sendMedias()` until the queue is empty. The
 * queue is set to null when drained, and then the list scrolls to the bottom. A pending queue can
 * be saved to and restored from instance state and restarted with `resumeResizeMediaAndSend`.
 */
package com.syvonix.finochatmessage.chat.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.TextUtils;

import com.syvonix.finochat.repository.upload.ImageCompressionSizes;
import com.syvonix.finochat.repository.upload.ImageSize;
import com.syvonix.finochat.repository.upload.ImageSizeHelperKt;
import com.syvonix.finochat.repository.upload.ResourceUtils;
import com.syvonix.finochat.repository.upload.SharedDataItem;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.chat.ui.MessageListFragment;
import com.syvonix.finochatmessage.chat.ui.RoomActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.anko.ToastsKt;
import org.jetbrains.annotations.NotNull;
import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.util.ImageUtils;
import org.gallarel.androidsdk.util.Log;

public class RoomMediasSender {
    private static final String LOG_TAG = "RoomMediasSender";

    private static final String KEY_BUNDLE_MEDIAS_LIST = "KEY_BUNDLE_MEDIAS_LIST";

    private RoomActivity mActivity;
    private MXMediasCache mMediasCache;

    /**
     * Static, so the first constructor starts the thread and every later instance reuses it and
     * its handler.
     */
    private static HandlerThread mHandlerThread = null;
    private static Handler mMediasSendingHandler = null;

    private ArrayList<SharedDataItem> mItems;

    private MessageListFragment mFragment;

    public RoomMediasSender(RoomActivity roomActivity, MessageListFragment fragment, MXMediasCache mediasCache) {
        mMediasCache = mediasCache;
        mActivity = roomActivity;

        mFragment = fragment;

        // Only the first instance creates the thread; later instances keep posting to the same
        // looper, so items from all senders run serially.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(LOG_TAG, Thread.MIN_PRIORITY);
            mHandlerThread.start();
            mMediasSendingHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    public void setMessageListFragment(MessageListFragment fragment) {
        mFragment = fragment;
    }

    /* ==========================================================================================
     * States
     * ========================================================================================== */

    // bundle values to set
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // The restored list replaces the current queue; nothing is sent until
            // `resumeResizeMediaAndSend` is called.
            mItems = savedInstanceState.getParcelableArrayList(KEY_BUNDLE_MEDIAS_LIST);
        }
    }

    // theses values are saved to the bundle
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (null != mItems) {
            // Only a pending queue is saved; after the queue drains, `mItems` is null and nothing
            // is stored.
            savedInstanceState.putParcelableArrayList(KEY_BUNDLE_MEDIAS_LIST, mItems);
        }
    }

    /* ==========================================================================================
     * Public methods
     * ========================================================================================== */

    /**
     * Sends a single item.
     */
    public void sendMedia(@NotNull SharedDataItem item) {
        // Wraps the item in a one-element list; like the other overloads, this replaces any
        // pending queue rather than appending to it.
        ArrayList<SharedDataItem> items = new ArrayList<>(1);
        items.add(item);
        sendMedias(items);
    }

    public void sendMedias(Intent intent) {
        ArrayList<SharedDataItem> sharedDataItems = new ArrayList<>(SharedDataItem.listSharedDataItems(intent));

        // The unique item could be a bundle
        if (sharedDataItems.isEmpty()) {
            // The fallback reads `Intent.EXTRA_STREAM` directly from the extras.
            getFromBundle(intent.getExtras(), sharedDataItems);
        }

        sendMedias(sharedDataItems);
    }

    public void sendMedias(ArrayList<SharedDataItem> items) {
        // The caller's list becomes the queue itself, and it shrinks as items are sent.
        mItems = items;

        sendMedias();
    }

    public void resumeResizeMediaAndSend() {
        if (null != mItems) {
            // Restarts on the UI thread; `sendMedias()` then moves the per-item work back to the
            // handler thread.
            mActivity.runOnUiThread(this::sendMedias);
        }
    }

    public void sendResizedImage(String originalUri, String originalFilePath, ImageCompressionSizes imageCompressionSizes,
                                 ImageSize mediumImageSize, int rotationAngle, String filename, String mimeType, boolean isAutoDownload,
                                 OnImageUploadListener listener) {
        // Runs on the calling thread, which is the dedicated low-priority thread started in the
        // image path, so the resize stays off both the UI thread and the queue thread.
        String uri = ImageSizeHelperKt.resizeImage(mActivity, mMediasCache,
                originalUri, originalFilePath, imageCompressionSizes.getFullSize(), mediumImageSize, rotationAngle);
        mActivity.runOnUiThread(() -> {
            // `isAutoDownload` is forwarded as received; this method is only reached when it was
            // false, whereas the unresized paths always pass true.
            mFragment.getMessageSendService().uploadImageContent(null, null, uri, filename, mimeType, isAutoDownload);
            // `onDone` advances the queue as soon as the upload call is made, without waiting for
            // the upload to finish.
            listener.onDone();
        });

    }

    /* ==========================================================================================
     * Private
     * ========================================================================================== */

    private void getFromBundle(Bundle bundle, ArrayList<SharedDataItem> sharedDataItems) {
        if (bundle == null) {
            return;
        }

        // The class loader must be set before the extras are read, so that parcelable values in
        // the bundle can be unmarshalled.
        bundle.setClassLoader(SharedDataItem.class.getClassLoader());
        if (!bundle.containsKey(Intent.EXTRA_STREAM)) {
            return;
        }

        try {
            // The stream extra may hold one `Uri` or a list of them; non-`Uri` entries in a list
            // are skipped, and any other type adds nothing.
            Object item = bundle.get(Intent.EXTRA_STREAM);

            if (item instanceof Uri) {
                sharedDataItems.add(new SharedDataItem((Uri) item));
            } else if (item instanceof List) {
                for (Object uri : (List<?>) item) {
                    if (uri instanceof Uri) {
                        sharedDataItems.add(new SharedDataItem((Uri) uri));
                    }
                }
            }
        } catch (Exception e) {
            // On failure the list keeps whatever was added before the exception.
            Log.e(LOG_TAG, "Fail to extract the extra stream: " + e.getMessage());
        }
    }

    /**
     * Callbacks that the image path uses to advance the queue (`onDone`) or abandon it
     * (`onCancel`).
     */
    interface OnImageUploadListener {

        void onDone();

        void onCancel();
    }

    private void sendImageMessage(String mediaUrl,
                                  String filename,
                                  String mimeType,
                                  boolean isAutoDownload,
                                  OnImageUploadListener listener) {
        // Without a listener the method returns without advancing the queue, so sending stops at
        // this item.
        if (listener == null) return;
        // A null cached URL still calls `onDone`, so the queue moves past this image.
        if (mediaUrl == null) {
            listener.onDone();
            return;
        }

        // This flag carries the item's `isOriginalEnable` value; when it is true the image is
        // uploaded unchanged, and only when it is false is a smaller size considered.
        if (!isAutoDownload) { //如果关闭自动下载
            boolean isCompress = false;

            if (mimeType.startsWith("image/")) {
                try {
                    Uri thumbUri = Uri.parse(mediaUrl);
                    String originalFilePath = thumbUri.getPath();

                    int rotationAngle = ImageUtils.getRotationAngleForBitmap(mActivity, thumbUri);

                    File originalFile = new File(originalFilePath);
                    FileInputStream fileInputStream = new FileInputStream(originalFile);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // just decode the file header - candidate for EXIF
                    options.inJustDecodeBounds = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The sizes are preset to -1, so if the header decode fails,
                    // `computeImageSizes` receives -1 rather than stale values.
                    options.outWidth = -1;
                    options.outHeight = -1;

                    try {
                        BitmapFactory.decodeStream(fileInputStream, null, options);
                    } catch (OutOfMemoryError e) {
                        Log.e(LOG_TAG, "sendImageMessage out of memory error : " + e.getMessage());
                    }

                    // `computeImageSizes` picks the target sizes from the header dimensions alone;
                    // no pixels are decoded.
                    ImageCompressionSizes imageCompressionSizes = ImageSizeHelperKt.computeImageSizes(options.outWidth, options.outHeight);
                    fileInputStream.close();

                    ImageSize smallImageSize = imageCompressionSizes.getExpectedSize();

                    // resize on a background thread when a smaller size is expected
                    if (null != smallImageSize) {
                        // The flag is set before the thread starts, so the fallback upload below
                        // is skipped; the resize thread calls `listener.onDone` itself when it
                        // finishes.
                        isCompress = true;
                        Thread thread = new Thread(() -> sendResizedImage(mediaUrl, originalFilePath, imageCompressionSizes,
                                smallImageSize, rotationAngle,
                                filename, mimeType, isAutoDownload, listener));

                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                } catch (Exception e) {
                    // Any exception leaves `isCompress` false, so the original image is uploaded
                    // instead.
                    Log.e(LOG_TAG, "sendImageMessage failed " + e.getMessage());
                }
            }

            if (!isCompress) {
                mActivity.runOnUiThread(() -> {
                    // Uploads the cached original without resizing.
                    mFragment.getMessageSendService().uploadImageContent(null, null, mediaUrl, filename, mimeType, true);
                    listener.onDone();
                });
            }
        } else {
            mActivity.runOnUiThread(() -> {
                mFragment.getMessageSendService().uploadImageContent(null, null, mediaUrl, filename, mimeType, true);
                listener.onDone();
            });
        }
    }

    private void sendFileMessage(SharedDataItem sharedDataItem, ResourceUtils.Resource resource) {
        final String mimeType = sharedDataItem.getMimeType(mActivity);
        final String filename = sharedDataItem.getFileName(mActivity);
        // Copies the resource stream into the media cache; the returned URL is what gets uploaded.
        String mediaUrl = mMediasCache.saveMedia(resource.mContentStream, null, mimeType);
        // The voice flag is set only for a non-empty `audio/` mime type whose item reports
        // `isUserVoice`.
        boolean isUserVoice = (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("audio/")) && sharedDataItem.isUserVoice();
        mActivity.runOnUiThread(() -> {
            mFragment.getMessageSendService().uploadFileContent(mediaUrl, mimeType, filename, isUserVoice);
            // The resource is closed on the UI thread, after the upload call that was queued with
            // it.
            resource.close();
        });

        // The queue advances immediately from the handler thread; the upload is still waiting on
        // the UI thread.
        sendNextMedia();
    }

    private void sendNextMedia() {
        // Removes the finished head item; `sendMedias()` then either posts the next item or
        // finishes the queue.
        if (null != mItems) {
            if (mItems.size() > 0) {
                mItems.remove(0);
            }
        }

        sendMedias();
    }

    private void sendTextMessage(SharedDataItem item) {
        final CharSequence text = item.getText();
        String htmlText = item.getHtmlText();
        String body;

        // Plain text wins; otherwise the HTML is flattened to plain text for the body, and if both
        // are null the body is null.
        if (text != null) {
            body = text.toString();
        } else if (htmlText != null) {
            body = Html.fromHtml(htmlText).toString();
        } else {
            body = null;
        }

        final String fHtmlText = htmlText;
        final String fBody = body;

        // The HTML text is sent alongside the body even when the body came from the plain text.
        mActivity.runOnUiThread(() -> mActivity.sendMessage(fBody, fHtmlText, "org.gallarel.custom.html", null));

        sendNextMedia();
    }

    private void sendVideoMessage(SharedDataItem item, ResourceUtils.Resource resource) {
        final String mimeType = item.getMimeType(mActivity);
        final String filename = item.getFileName(mActivity);

        final String mediaUrl = mMediasCache.saveMedia(resource.mContentStream, null, mimeType);
        // The thumbnail URL is derived from the cached video URL.
        final String thumbnailUrl = mFragment.getMessageSendService().getVideoThumbnailUrl(mediaUrl);
        // Stays -1 if `MediaPlayer` cannot be created (`create` returns null) or throws.
        long videoDurationMs = -1;

        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(mActivity, item.getUri());
            if (null != mp) {
                // duration is in milliseconds
                videoDurationMs = mp.getDuration();
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            Log.e("RoomMediaSender", "sendVideoMessage - mp", e);
        }
        final long fVideoDurationMs = videoDurationMs;

        mActivity.runOnUiThread(() -> {
            mFragment.getMessageSendService().uploadVideoContent(mediaUrl, thumbnailUrl, filename, mimeType, fVideoDurationMs);
            resource.close();
        });

        sendNextMedia();
    }

    /**
     * Without the activity, fragment or cache, the queue is left untouched and nothing is sent.
     */
    private void sendMedias() {
        if ((null == mActivity) || (null == mFragment) || (null == mMediasCache)) {
            return;
        }

        if ((null == mItems) || mItems.isEmpty()) {
            // A null queue marks that nothing is pending, so `onSaveInstanceState` then stores
            // nothing.
            mItems = null;
            mActivity.runOnUiThread(mFragment::scrollToBottom);
            return;
        }

        // The head item is only read here; it is removed by `sendNextMedia` after a sender has
        // handled it or it is skipped.
        mMediasSendingHandler.post(() -> {
            final SharedDataItem item = mItems.get(0);
            final String filename = item.getFileName(mActivity);
            String mimeType = item.getMimeType(mActivity);

            if (mimeType == null) {
                // A missing mime type becomes empty, so the prefix checks below cannot throw, and
                // the item falls through to the generic file sender.
                mimeType = "";
            }

            // intent items cannot be sent
            if (TextUtils.equals("text/vnd.android.intent", mimeType)) {
                Log.e(LOG_TAG, "Unsupported mime type: " + mimeType + ", skip " + filename);
                sendNextMedia();
                return;
            }

            // text to send
            if ((item.getUri() == null) && ("text/plain".equals(mimeType) || "text/html".equals(mimeType))) {
                sendTextMessage(item);
                return;
            }

            // no URI so cannot support it
            if (item.getUri() == null) {
                sendNextMedia();
                return;
            }

            // Opens the content at the item URI; a null result means it could not be read.
            ResourceUtils.Resource resource = ResourceUtils.openResource(mActivity, item.getUri(), mimeType);

            if (null == resource) {
                Log.e(LOG_TAG, filename + " not found.");
                mActivity.runOnUiThread(() -> ToastsKt.longToast(mActivity, R.string.file_not_found));
                sendNextMedia();
                return;
            }

            // The limit is exclusive: a file exactly at the maximum size is rejected too.
            if (item.getFileSize(mActivity) >= SharedDataItem.getMaxFileSize()) {
                resource.close();
                mActivity.runOnUiThread(() -> ToastsKt.longToast(mActivity, R.string.room_message_file_too_large));
                sendNextMedia();
                return;
            }

            if (mimeType.startsWith("image/")) {
                sendImageMessage(item, resource);
            } else if (mimeType.startsWith("video/")) {
                sendVideoMessage(item, resource);
            } else {
                sendFileMessage(item, resource);
            }
        });
    }

    /**
     * The stream is cached and the resource closed before choosing a path, so the image path never
     * reads the resource again.
     */
    private void sendImageMessage(SharedDataItem sharedDataItem, ResourceUtils.Resource resource) {
        String mimeType = sharedDataItem.getMimeType(mActivity);
        String mediaUrl = mMediasCache.saveMedia(resource.mContentStream, null, mimeType);
        resource.close();

        // If the queue was emptied meanwhile, the method returns without calling `sendNextMedia`,
        // so nothing further is sent.
        if (null == mItems || mItems.isEmpty()) return;

        OnImageUploadListener listener = new OnImageUploadListener() {
            @Override
            public void onDone() {
                sendNextMedia();
            }

            @Override
            public void onCancel() {
                // Cancelling empties the queue, so the following `sendMedias()` finishes it: the
                // queue becomes null and the list scrolls to the bottom.
                if (mItems != null) {
                    mItems.clear();
                }
                sendMedias();
            }
        };

        // The item's `isOriginalEnable` is passed as `isAutoDownload`, so true means the original
        // is uploaded without resizing.
        sendImageMessage(mediaUrl, sharedDataItem.getFileName(mActivity),
                mimeType, sharedDataItem.isOriginalEnable(), listener);
    }
}
