/*
 * Stand-in for the end-to-end crypto module of the Matrix SDK (olm/megolm), which needs a native
 * library that no package registry serves. It never starts: MXSession.isCryptoEnabled() is false,
 * so rooms marked encrypted send and show their events unencrypted; key import and export fail.
 */
package org.gallarel.androidsdk.crypto;

import java.util.ArrayList;
import java.util.List;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.crypto.data.MXDeviceInfo;
import org.gallarel.androidsdk.rest.callback.ApiCallback;

public class MXCrypto {
    /**
     * Told of room key requests from the user's other devices.
     */
    public interface IRoomKeysRequestListener {
        void onRoomKeyRequest(IncomingRoomKeyRequest request);

        void onRoomKeyRequestCancellation(IncomingRoomKeyRequestCancellation request);
    }

    private final MXDeviceInfo mMyDevice;

    private final List<IRoomKeysRequestListener> mRoomKeysRequestListeners = new ArrayList<>();

    public MXCrypto(MXSession session) {
        mMyDevice = new MXDeviceInfo(session.getCredentials().deviceId);
    }

    public boolean isStarted() {
        return false;
    }

    public MXDeviceInfo getMyDevice() {
        return mMyDevice;
    }

    public void addRoomKeysRequestListener(IRoomKeysRequestListener listener) {
        mRoomKeysRequestListeners.add(listener);
    }

    public void exportRoomKeys(String password, ApiCallback<byte[]> callback) {
        callback.onUnexpectedError(new UnsupportedOperationException("no end-to-end crypto library"));
    }

    public void importRoomKeys(byte[] roomKeysAsArray, String password, ApiCallback<Void> callback) {
        callback.onUnexpectedError(new UnsupportedOperationException("no end-to-end crypto library"));
    }
}
