package org.gallarel.androidsdk.listeners;

import com.google.gson.JsonElement;

/**
 * Follows a media download.
 */
public interface IMXMediaDownloadListener {
    /**
     * Download progress.
     */
    class DownloadStats {
        // the download id
        public String mDownloadId;
        // download progress in percent
        public int mProgress;
        // bytes received so far
        public int mDownloadedSize;
        // the file size
        public int mFileSize;
        // seconds since the start
        public int mElapsedTime;
        // the estimated remaining seconds
        public int mEstimatedRemainingTime;
        // the bit rate in KB/s
        public int mBitRate;
    }

    void onDownloadStart(String downloadId);

    void onDownloadProgress(String downloadId, DownloadStats stats);

    void onDownloadComplete(String downloadId);

    void onDownloadError(String downloadId, JsonElement jsonElement);

    void onDownloadCancel(String downloadId);
}
