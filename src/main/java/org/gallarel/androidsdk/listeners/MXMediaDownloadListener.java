/*
 * Implements the five download callbacks with empty bodies, so a subclass overrides only the
 * stages it cares about: start, progress, completion, error or cancel. None of them keeps any
 * state.
 */
package org.gallarel.androidsdk.listeners;

import com.google.gson.JsonElement;

/**
 * A download listener that does nothing: override what you need.
 */
public class MXMediaDownloadListener implements IMXMediaDownloadListener {
    @Override
    public void onDownloadStart(String downloadId) {
    }

    @Override
    public void onDownloadProgress(String downloadId, DownloadStats stats) {
    }

    @Override
    public void onDownloadComplete(String downloadId) {
    }

    @Override
    public void onDownloadError(String downloadId, JsonElement jsonElement) {
    }

    @Override
    public void onDownloadCancel(String downloadId) {
    }
}
