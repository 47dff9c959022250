/*
 * Adapts a Retrofit Callback to the SDK's ApiCallback. A successful answer passes its body to
 * onSuccess, an error status becomes a MatrixError for onMatrixError, an I/O failure goes through
 * the unsent events manager for delayed retries before onNetworkError, and any other failure goes
 * to onUnexpectedError. Every answer first clears the retry count kept for the request
 * description, so a later failure of the same request starts again from zero. Exceptions thrown by
 * the ApiCallback are caught and logged, so they do not propagate into Retrofit.
 */
package org.gallarel.androidsdk.rest.callback;

import org.gallarel.androidsdk.network.UnsentEventsManager;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.util.JsonUtils;
import org.gallarel.androidsdk.util.Log;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns the Retrofit answer of a request into the ApiCallback's calls: the body on success, the
 * Matrix error of an error answer, a network error when the server could not be reached.
 */
public class RestAdapterCallback<T> implements Callback<T> {
    private static final String LOG_TAG = "RestAdapterCallback";

    /**
     * Sends the request again.
     */
    public interface RequestRetryCallBack {
        /**
         * Called from the main-looper handler of the unsent events manager once the retry delay
         * has passed.
         */
        void onRetry();
    }

    /**
     * Keys the retry count in the unsent events manager and labels the log lines; two requests
     * with the same description share one count.
     */
    private final String mEventDescription;
    private final UnsentEventsManager mUnsentEventsManager;
    /**
     * When true, the manager keeps retrying with no limit on attempts, and the delay stays at its
     * largest value.
     */
    private final boolean mIgnoreEventTimeLifespan;
    private final ApiCallback<T> mApiCallback;
    /**
     * When null, the manager gives up at once, so onNetworkError runs without any retry.
     */
    private final RequestRetryCallBack mRequestRetryCallBack;

    public RestAdapterCallback(String description, UnsentEventsManager unsentEventsManager, ApiCallback<T> apiCallback,
                               RequestRetryCallBack requestRetryCallBack) {
        // Defaults to keeping the retry limit.
        this(description, unsentEventsManager, false, apiCallback, requestRetryCallBack);
    }

    public RestAdapterCallback(String description, UnsentEventsManager unsentEventsManager, boolean ignoreEventTimeLifespan,
                               ApiCallback<T> apiCallback, RequestRetryCallBack requestRetryCallBack) {
        mEventDescription = description;
        mUnsentEventsManager = unsentEventsManager;
        mIgnoreEventTimeLifespan = ignoreEventTimeLifespan;
        mApiCallback = apiCallback;
        mRequestRetryCallBack = requestRetryCallBack;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (null != mUnsentEventsManager) {
            // Runs for success and error statuses alike, since either one means the server was
            // reached.
            mUnsentEventsManager.onRequestDone(mEventDescription);
        }
        if (response.isSuccessful()) {
            if (null != mApiCallback) {
                try {
                    // The body can be null, for example for Call<Void> answers.
                    mApiCallback.onSuccess(response.body());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "## onResponse() : " + mEventDescription + " onSuccess failed " + e.getMessage(), e);
                }
            }
        } else {
            onErrorResponse(response);
        }
    }

    private void onErrorResponse(Response<T> response) {
        String body = null;
        ResponseBody errorBody = response.errorBody();
        if (null != errorBody) {
            try {
                // string() reads and closes the error body, so it can be read only once.
                body = errorBody.string();
            } catch (IOException e) {
                Log.e(LOG_TAG, "## onResponse() : " + mEventDescription + " cannot read the error body", e);
            }
        }

        MatrixError matrixError = null;
        if (null != body) {
            try {
                // A body that is not JSON, such as an HTML page, lands in the catch and leaves
                // matrixError null.
                matrixError = JsonUtils.getGson().fromJson(body, MatrixError.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, "## onResponse() : " + mEventDescription + " the error is no Matrix error: " + body);
            }
        }
        if (null == matrixError) {
            // Falls back to an empty error so the callback always gets a non-null MatrixError.
            matrixError = new MatrixError();
        }
        // an answer of a proxy or gateway has no Matrix error: its status stands for it
        if (null == matrixError.errcode) {
            matrixError.errcode = "M_UNKNOWN";
        }
        // For example, a 502 with an HTML body ends as M_UNKNOWN, with the HTTP status text as its
        // error.
        if (null == matrixError.error) {
            matrixError.error = response.message();
        }
        // The status code and its text are always taken from the HTTP answer, even when the JSON
        // parsed.
        matrixError.mStatus = response.code();
        matrixError.mReason = response.message();

        Log.e(LOG_TAG, "## onResponse() : " + mEventDescription + " failed " + response.code() + " " + matrixError.errcode
                + " " + matrixError.error);
        if (null != mApiCallback) {
            try {
                mApiCallback.onMatrixError(matrixError);
            } catch (Exception e) {
                Log.e(LOG_TAG, "## onResponse() : " + mEventDescription + " onMatrixError failed " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, final Throwable t) {
        // Retrofit reports connection, timeout and read failures as IOException; only these count
        // as network errors and can be retried.
        if (t instanceof IOException) {
            Log.e(LOG_TAG, "## onFailure() : " + mEventDescription + " network error " + t.getMessage());
            // Wrapped so the manager can hold back the failure until the retries are used up.
            Runnable onGiveUp = new Runnable() {
                @Override
                public void run() {
                    if (null != mApiCallback) {
                        try {
                            mApiCallback.onNetworkError((Exception) t);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "## onFailure() : " + mEventDescription + " onNetworkError failed " + e.getMessage(), e);
                        }
                    }
                }
            };
            if (null != mUnsentEventsManager) {
                // With a retry callback and the limit kept, the request is posted again after 3 s,
                // then 6 s, then 9 s. At the fourth failure the count is 3, so the manager removes
                // the count and runs onGiveUp.
                mUnsentEventsManager.onNetworkError(mEventDescription, mIgnoreEventTimeLifespan, mRequestRetryCallBack, onGiveUp);
            } else {
                // Without a manager there is no retry, and the network error is reported at once.
                onGiveUp.run();
            }
        } else {
            Log.e(LOG_TAG, "## onFailure() : " + mEventDescription + " unexpected error " + t.getMessage(), t);
            if (null != mApiCallback) {
                try {
                    // A Throwable that is not an Exception, such as an Error, is wrapped so it
                    // fits the callback's parameter type.
                    mApiCallback.onUnexpectedError(t instanceof Exception ? (Exception) t : new Exception(t));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "## onFailure() : " + mEventDescription + " onUnexpectedError failed " + e.getMessage(), e);
                }
            }
        }
    }
}
