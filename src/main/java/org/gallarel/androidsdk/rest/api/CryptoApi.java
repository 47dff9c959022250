/*
 * Declares Retrofit calls for the user's devices: listing them, deleting one with extra
 * parameters, and sending to-device messages of an event type under a transaction id.
 */
package org.gallarel.androidsdk.rest.api;

import org.gallarel.androidsdk.rest.model.pid.DeleteDeviceParams;
import org.gallarel.androidsdk.rest.model.sync.DevicesListResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The devices of the user, and the to-device messages.
 */
public interface CryptoApi {

    @GET("_matrix/client/r0/devices")
    Call<DevicesListResponse> getDevices();

    /**
     * Retrofit's DELETE annotation cannot carry a body, so the generic HTTP form is used to send
     * the delete parameters with a DELETE.
     */
    @HTTP(path = "_matrix/client/r0/devices/{device_id}", method = "DELETE", hasBody = true)
    Call<Void> deleteDevice(@Path("device_id") String deviceId, @Body DeleteDeviceParams params);

    /**
     * The path holds the event type and a transaction id chosen by the caller, and the map is sent
     * as the JSON body.
     */
    @PUT("_matrix/client/r0/sendToDevice/{eventType}/{txnId}")
    Call<Void> sendToDevice(@Path("eventType") String eventType, @Path("txnId") String transactionId,
                            @Body Map<String, Object> params);
}
