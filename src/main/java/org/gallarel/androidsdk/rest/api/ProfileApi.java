/*
 * Declares Retrofit calls that read and set a user's display name and set the avatar URL. Each
 * call addresses the user by id in the path.
 */
package org.gallarel.androidsdk.rest.api;

import org.gallarel.androidsdk.rest.model.User;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The profile API: display names and avatars.
 */
public interface ProfileApi {

    @GET("_matrix/client/r0/profile/{userId}/displayname")
    Call<User> displayname(@Path("userId") String userId);

    /**
     * Overloads the getter by arity: with a map body it PUTs the new name and returns no body.
     */
    @PUT("_matrix/client/r0/profile/{userId}/displayname")
    Call<Void> displayname(@Path("userId") String userId, @Body Map<String, String> params);

    @PUT("_matrix/client/r0/profile/{userId}/avatar_url")
    Call<Void> avatarUrl(@Path("userId") String userId, @Body Map<String, String> params);
}
