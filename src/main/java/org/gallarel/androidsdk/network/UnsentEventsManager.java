package org.gallarel.androidsdk.network;

import android.os.Handler;
import android.os.Looper;

import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends again the requests that failed on the network: each request (by its description) is tried
 * again after a growing delay, a few times, before its failure is given to its caller.
 */
public class UnsentEventsManager {
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // the failed attempts of each request
    private final Map<String, Integer> mRetries = new HashMap<>();

    /**
     * A request failed on the network: it is sent again later, or, after the last attempt (or when
     * it has no retry), onGiveUp runs.
     */
    public synchronized void onNetworkError(String description, boolean ignoreEventTimeLifespan,
                                            final RestAdapterCallback.RequestRetryCallBack retryCallback, Runnable onGiveUp) {
        Integer count = mRetries.get(description);
        int retries = null == count ? 0 : count;
        if (null == retryCallback || (!ignoreEventTimeLifespan && retries >= MAX_RETRIES)) {
            mRetries.remove(description);
            onGiveUp.run();
            return;
        }
        mRetries.put(description, retries + 1);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCallback.onRetry();
            }
        }, RETRY_DELAY_MS * Math.min(retries + 1, MAX_RETRIES));
    }

    /**
     * The request got an answer: its attempts are forgotten.
     */
    public synchronized void onRequestDone(String description) {
        mRetries.remove(description);
    }
}
