package org.gallarel.androidsdk.listeners;

/**
 * Follows a media upload.
 */
public interface IMXMediaUploadListener {
    /**
     * Upload progress.
     */
    class UploadStats {
        // the upload id
        public String mUploadId;
        // upload progress in percent
        public int mProgress;
        // bytes sent so far
        public int mUploadedSize;
        // the file size
        public int mFileSize;
        // seconds since the start
        public int mElapsedTime;
        // the estimated remaining seconds
        public int mEstimatedRemainingTime;
        // the bit rate in KB/s
        public int mBitRate;
    }

    void onUploadStart(String uploadId);

    void onUploadProgress(String uploadId, UploadStats uploadStats);

    void onUploadCancel(String uploadId);

    void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage);

    void onUploadComplete(String uploadId, String contentUri);
}
