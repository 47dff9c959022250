package org.gallarel.androidsdk.rest.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The pushers API.
 */
public interface PushersApi {

    /**
     * Adds a pusher, or removes it (kind null).
     */
    @POST("_matrix/client/r0/pushers/set")
    Call<Void> set(@Body Map<String, Object> pusher);
}
