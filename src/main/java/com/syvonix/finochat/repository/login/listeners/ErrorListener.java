package com.syvonix.finochat.repository.login.listeners;

import com.syvonix.finochat.utils.Log;

import org.gallarel.androidsdk.rest.callback.ApiFailureCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;

/**
 * A live session's failure callback while one of the app's activities is in front: it reports each failed request
 * of the session's event stream.
 */
public class ErrorListener implements ApiFailureCallback {

    private static final String LOG_TAG = "ErrorListener";

    @Override
    public void onNetworkError(Exception e) {
        Log.e(LOG_TAG, "Network error: " + e.getMessage(), e);
    }

    @Override
    public void onMatrixError(MatrixError e) {
        Log.e(LOG_TAG, "Matrix error: " + e.errcode + " - " + e.getLocalizedMessage());
    }

    @Override
    public void onUnexpectedError(Exception e) {
        Log.e(LOG_TAG, "Unexpected error: " + e.getMessage(), e);
    }
}
