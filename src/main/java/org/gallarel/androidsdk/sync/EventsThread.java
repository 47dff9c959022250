/*
 * Runs the sync loop by posting to a main-looper Handler. Each success hands the answer to the
 * data handler, stores next_batch and calls sync() again at once. Errors go to the failure
 * callback and repost sync() after a fixed delay; a reconnect or unpause reposts it at once.
 * mIsRunning, mIsPaused and mIsRequesting gate each round. mGeneration lets kill() void a request
 * still in flight. An unknown-token or kick error instead reports to the data handler and kills
 * the loop.
 */
package org.gallarel.androidsdk.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.listeners.IMXNetworkEventListener;
import org.gallarel.androidsdk.network.NetworkConnectivityReceiver;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.ApiFailureCallback;
import org.gallarel.androidsdk.rest.client.EventsRestClient;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.sync.SyncResponse;
import org.gallarel.androidsdk.util.Log;

/**
 * The sync loop: a first /sync (from the stored token, if any), then one long poll after the
 * other, each answer applied by the data handler. It waits for the network when it is gone and
 * retries after an error.
 */
public class EventsThread {
    private static final String LOG_TAG = EventsThread.class.getSimpleName();

    // how long the server holds a long poll, in ms
    private static final int SERVER_TIMEOUT_MS = 30 * 1000;

    // the delay before a retry after an error, in ms
    private static final int RETRY_DELAY_MS = 10 * 1000;

    private final Context mContext;
    private final EventsRestClient mEventsRestClient;
    private final MXDataHandler mDataHandler;
    private final NetworkConnectivityReceiver mNetworkConnectivityReceiver;

    /**
     * Every post of mSyncRunnable is preceded by removeCallbacks, so at most one round is pending
     * at a time.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ApiFailureCallback mFailureCallback;

    /**
     * The since token of the next request; while it is null, sync() asks the server for an
     * immediate answer.
     */
    private String mCurrentToken;

    private String mFilterId;

    private boolean mIsRunning = false;
    private boolean mIsPaused = false;
    /**
     * True while a request is out, which stops sync() from sending a second one. Each
     * current-generation callback resets it, and so does kill().
     */
    private boolean mIsRequesting = false;

    // a new loop round makes the answers of the rounds before it void
    private int mGeneration = 0;

    /**
     * Ends a retry delay early when the network returns; a loss does nothing here, because sync()
     * checks isConnected itself.
     */
    private final IMXNetworkEventListener mNetworkListener = new IMXNetworkEventListener() {
        @Override
        public void onNetworkConnectionUpdate(boolean isConnected) {
            if (isConnected) {
                syncNow();
            }
        }
    };

    /**
     * A single Runnable instance, so removeCallbacks in syncNow, scheduleRetry and kill can find
     * and drop a pending round.
     */
    private final Runnable mSyncRunnable = this::sync;

    public EventsThread(Context context, EventsRestClient eventsRestClient, MXDataHandler dataHandler,
                        NetworkConnectivityReceiver networkConnectivityReceiver, String initialToken) {
        mContext = context;
        mEventsRestClient = eventsRestClient;
        mDataHandler = dataHandler;
        mNetworkConnectivityReceiver = networkConnectivityReceiver;
        mCurrentToken = initialToken;
    }

    public void setFailureCallback(ApiFailureCallback failureCallback) {
        mFailureCallback = failureCallback;
    }

    public void setFilterId(String filterId) {
        mFilterId = filterId;
    }

    public boolean isAlive() {
        return mIsRunning;
    }

    public void start() {
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mNetworkConnectivityReceiver.addEventListener(mNetworkListener);
        syncNow();
    }

    /**
     * Stops after the running request; its answer is dropped.
     */
    public void kill() {
        mIsRunning = false;
        // Every callback compares its captured generation to this one, so the request in flight
        // returns without touching state.
        mGeneration++;
        // Reset here because the voided callback no longer resets it; otherwise a later start()
        // could never send.
        mIsRequesting = false;
        mHandler.removeCallbacks(mSyncRunnable);
        mNetworkConnectivityReceiver.removeEventListener(mNetworkListener);
    }

    public void pause() {
        // Only blocks the next round in sync(); a request already out still completes and is
        // applied.
        mIsPaused = true;
    }

    public void unpause() {
        if (mIsPaused) {
            mIsPaused = false;
            syncNow();
        }
    }

    /**
     * Starts a request now unless one is running.
     */
    public void syncNow() {
        mHandler.removeCallbacks(mSyncRunnable);
        // Replaces a pending delayed retry with an immediate post; if a request is out, sync()
        // returns when the post runs.
        mHandler.post(mSyncRunnable);
    }

    private void scheduleRetry() {
        mHandler.removeCallbacks(mSyncRunnable);
        // Replaces any pending post, even an immediate one, so the next round comes after 10000
        // ms.
        mHandler.postDelayed(mSyncRunnable, RETRY_DELAY_MS);
    }

    private void sync() {
        // Each gate drops the round silently. A pause waits for unpause, a lost network waits for
        // the listener, and a running request makes its own follow-up call.
        if (!mIsRunning || mIsPaused || mIsRequesting || !mNetworkConnectivityReceiver.isConnected()) {
            return;
        }
        mIsRequesting = true;
        final int generation = mGeneration;
        final String fromToken = mCurrentToken;
        // the first request of a new session returns at once
        int serverTimeout = fromToken == null ? 0 : SERVER_TIMEOUT_MS;
        // Example: with mCurrentToken null, serverTimeout is 0 and the server answers at once;
        // with a token, it may hold the poll for up to 30000 ms.
        mEventsRestClient.syncFromToken(fromToken, serverTimeout, SERVER_TIMEOUT_MS, null, mFilterId, mContext, new ApiCallback<SyncResponse>() {
            @Override
            public void onSuccess(SyncResponse syncResponse) {
                // An answer to a request sent before kill() is dropped, and mIsRequesting stays as
                // kill() set it.
                if (generation != mGeneration) {
                    return;
                }
                mIsRequesting = false;
                try {
                    mDataHandler.onSyncResponse(syncResponse, fromToken);
                    // Advanced only after the data handler returns normally; if it throws, the
                    // next round asks again from the same token.
                    mCurrentToken = syncResponse.nextBatch;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sync response failed", e);
                }
                // Starts the next long poll at once; it returns early if the loop was paused or
                // killed, or the network is gone.
                sync();
            }

            @Override
            public void onNetworkError(Exception e) {
                if (generation != mGeneration) {
                    return;
                }
                mIsRequesting = false;
                Log.e(LOG_TAG, "sync network error", e);
                if (mFailureCallback != null) {
                    mFailureCallback.onNetworkError(e);
                }
                scheduleRetry();
            }

            @Override
            public void onMatrixError(MatrixError e) {
                if (generation != mGeneration) {
                    return;
                }
                mIsRequesting = false;
                Log.e(LOG_TAG, "sync matrix error " + e.errcode);
                // Example: an errcode containing UNKNOWN_TOKEN, or starting with
                // M_CLIENT_TYPE_KICK, ends the loop; any other errcode, or a null one, is reported
                // and retried.
                if (e.errcode != null && (e.errcode.contains("UNKNOWN_TOKEN") || e.errcode.startsWith("M_CLIENT_TYPE_KICK"))) {
                    // the token is gone: the app logs out
                    mDataHandler.onConfigurationError(e.errcode);
                    // Removes the network listener and voids callbacks, so nothing restarts the
                    // loop until start() is called again.
                    kill();
                } else {
                    if (mFailureCallback != null) {
                        mFailureCallback.onMatrixError(e);
                    }
                    scheduleRetry();
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                if (generation != mGeneration) {
                    return;
                }
                mIsRequesting = false;
                Log.e(LOG_TAG, "sync unexpected error", e);
                if (mFailureCallback != null) {
                    mFailureCallback.onUnexpectedError(e);
                }
                scheduleRetry();
            }
        });
    }
}
