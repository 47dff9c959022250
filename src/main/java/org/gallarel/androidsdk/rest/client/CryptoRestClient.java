/*
 * Wraps CryptoApi to list and delete the user's devices and to send to-device messages. Each
 * request is enqueued with a RestAdapterCallback that reports to the caller's callback and, on
 * retry, rebuilds the request from the same arguments. The public sendToDevice builds a
 * transaction id once and passes it to a private overload, so a retried send reuses that id rather
 * than making a new one.
 */
package org.gallarel.androidsdk.rest.client;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.crypto.data.MXUsersDevicesMap;
import org.gallarel.androidsdk.rest.api.CryptoApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;
import org.gallarel.androidsdk.rest.model.pid.DeleteDeviceParams;
import org.gallarel.androidsdk.rest.model.sync.DevicesListResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class used to manage the devices of the user and to send to-device messages.
 */
public class CryptoRestClient extends RestClient<CryptoApi> {

    /**
     * Static, so every instance shares it. It is incremented atomically, so two ids built in the
     * same millisecond, by different threads or clients, still differ in their last part.
     */
    private static final AtomicInteger sTxnCounter = new AtomicInteger(0);

    /**
     * {@inheritDoc}
     */
    public CryptoRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, CryptoApi.class, "", false);
    }

    /**
     * Gives the devices of the user.
     */
    public void getDevices(final ApiCallback<DevicesListResponse> callback) {
        mApi.getDevices().enqueue(new RestAdapterCallback<DevicesListResponse>("getDevices", null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        getDevices(callback);
                    }
                }));
    }

    /**
     * Deletes a device of the user.
     *
     * @param params the authentication of the user
     */
    public void deleteDevice(final String deviceId, final DeleteDeviceParams params, final ApiCallback<Void> callback) {
        mApi.deleteDevice(deviceId, params).enqueue(new RestAdapterCallback<Void>("deleteDevice : " + deviceId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        deleteDevice(deviceId, params, callback);
                    }
                }));
    }

    /**
     * Sends a message to devices of users.
     *
     * @param contentMap the content by user id and device id ("*" for all the devices of a user)
     */
    public void sendToDevice(final String eventType, final MXUsersDevicesMap<Object> contentMap, final ApiCallback<Void> callback) {
        // The id joins event type, time in ms and the next counter value. For example,
        // m.room.encrypted sent at time 1000 with the counter at 4 gives m.room.encrypted-1000-5.
        sendToDevice(eventType, contentMap, eventType + "-" + System.currentTimeMillis() + "-" + sTxnCounter.incrementAndGet(), callback);
    }

    /**
     * Retries call this overload with the stored transactionId, not the public method, so a resend
     * carries the same id as the first attempt.
     */
    private void sendToDevice(final String eventType, final MXUsersDevicesMap<Object> contentMap, final String transactionId,
                              final ApiCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        // The body has the single key messages, holding the map keyed by user id and then device
        // id, as the parameter doc of the public method describes.
        params.put("messages", contentMap.getMap());
        mApi.sendToDevice(eventType, transactionId, params).enqueue(new RestAdapterCallback<Void>("sendToDevice : " + eventType, null,
                callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                sendToDevice(eventType, contentMap, transactionId, callback);
            }
        }));
    }
}
