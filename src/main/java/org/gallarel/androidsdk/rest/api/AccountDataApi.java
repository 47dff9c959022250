/*
 * Declares one Retrofit PUT that stores the account data of a given type for a user, with any
 * object sent as the JSON body and no answer body.
 */
package org.gallarel.androidsdk.rest.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The account data API.
 */
public interface AccountDataApi {

    @PUT("_matrix/client/r0/user/{userId}/account_data/{type}")
    Call<Void> setAccountData(@Path("userId") String userId, @Path("type") String type, @Body Object params);
}
