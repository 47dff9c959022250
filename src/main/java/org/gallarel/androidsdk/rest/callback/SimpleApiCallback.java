/*
 * Implements ApiCallback with an empty success handler and a fallback for the three failure kinds.
 * Each failure goes to the failure callback when one was given. Otherwise it is logged under
 * LOG_TAG and, when an activity was given, shown as a short toast on that activity's UI thread.
 * Each constructor sets at most one of the activity and the failure callback, so an instance with
 * a failure callback never shows a toast. Subclasses override onSuccess to use the result.
 */
package org.gallarel.androidsdk.rest.callback;

import android.app.Activity;
import android.widget.Toast;

import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.util.Log;

/**
 * An ApiCallback that does nothing on success. Failures are handed to the given failure callback;
 * without one they are shown as a toast on the given activity, or only logged.
 */
public class SimpleApiCallback<T> implements ApiCallback<T> {

    private static final String LOG_TAG = "SimpleApiCallback";

    private Activity mActivity;

    private ApiFailureCallback mFailureCallback;

    public SimpleApiCallback() {
    }

    public SimpleApiCallback(Activity activity) {
        mActivity = activity;
    }

    public SimpleApiCallback(ApiFailureCallback failureCallback) {
        mFailureCallback = failureCallback;
    }

    /**
     * runOnUiThread lets this be called from any thread, since a Toast is shown from the UI
     * thread. Without an activity nothing is shown, and the failure is only logged.
     */
    private void displayToast(final String message) {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onSuccess(T info) {
    }

    @Override
    public void onNetworkError(Exception e) {
        if (null != mFailureCallback) {
            mFailureCallback.onNetworkError(e);
        } else {
            Log.e(LOG_TAG, "Network error: " + e.getMessage(), e);
            displayToast("Network Error");
        }
    }

    @Override
    public void onMatrixError(MatrixError e) {
        if (null != mFailureCallback) {
            mFailureCallback.onMatrixError(e);
        } else {
            Log.e(LOG_TAG, "Matrix error: " + e.getMessage() + " - " + e.getLocalizedMessage());
            displayToast("Matrix Error : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onUnexpectedError(Exception e) {
        if (null != mFailureCallback) {
            mFailureCallback.onUnexpectedError(e);
        } else {
            Log.e(LOG_TAG, "Unexpected error: " + e.getMessage(), e);
            displayToast(e.getLocalizedMessage());
        }
    }
}
