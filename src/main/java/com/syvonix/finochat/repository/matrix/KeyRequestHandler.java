package com.syvonix.finochat.repository.matrix;

import org.gallarel.androidsdk.crypto.IncomingRoomKeyRequest;
import org.gallarel.androidsdk.crypto.IncomingRoomKeyRequestCancellation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the other devices' requests for room keys, in arrival order, until an activity comes to the front;
 * a cancellation drops the request it names.
 */
public class KeyRequestHandler {

    private static final KeyRequestHandler sInstance = new KeyRequestHandler();

    private final List<IncomingRoomKeyRequest> mPendingRequests = new ArrayList<>();

    public static KeyRequestHandler getSharedInstance() {
        return sInstance;
    }

    public synchronized void handleKeyRequest(IncomingRoomKeyRequest request) {
        mPendingRequests.add(request);
    }

    public synchronized void handleKeyRequestCancellation(IncomingRoomKeyRequestCancellation cancellation) {
        for (int i = mPendingRequests.size() - 1; i >= 0; i--) {
            IncomingRoomKeyRequest request = mPendingRequests.get(i);
            if (same(request.mUserId, cancellation.mUserId) && same(request.mDeviceId, cancellation.mDeviceId)
                    && same(request.mRequestId, cancellation.mRequestId)) {
                mPendingRequests.remove(i);
            }
        }
    }

    /**
     * Takes the oldest pending request; the end-to-end crypto (a stand-in that never starts) shares no keys.
     */
    public synchronized IncomingRoomKeyRequest processNextRequest() {
        return mPendingRequests.isEmpty() ? null : mPendingRequests.remove(0);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
