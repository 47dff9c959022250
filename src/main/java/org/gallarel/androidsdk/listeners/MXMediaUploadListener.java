/*
 * Implements the five upload callbacks with empty bodies, so a subclass overrides only the stages
 * it cares about: start, progress, cancel, error or completion. None of them keeps any state.
 */
package org.gallarel.androidsdk.listeners;

/**
 * An upload listener that does nothing: override what you need.
 */
public class MXMediaUploadListener implements IMXMediaUploadListener {
    @Override
    public void onUploadStart(String uploadId) {
    }

    @Override
    public void onUploadProgress(String uploadId, UploadStats uploadStats) {
    }

    @Override
    public void onUploadCancel(String uploadId) {
    }

    @Override
    public void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage) {
    }

    @Override
    public void onUploadComplete(String uploadId, String contentUri) {
    }
}
