/*
 * Declares Retrofit calls that fetch all push rules, and that add or delete one global rule
 * addressed by its kind and rule id in the path.
 */
package org.gallarel.androidsdk.rest.api;

import org.gallarel.androidsdk.rest.model.bingrules.PushRulesResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The push rules API.
 */
public interface PushRulesApi {

    @GET("_matrix/client/r0/pushrules/")
    Call<PushRulesResponse> getAllRules();

    /**
     * The rule map is sent as the JSON body to the path of that kind and rule id.
     */
    @PUT("_matrix/client/r0/pushrules/global/{kind}/{ruleId}")
    Call<Void> addRule(@Path("kind") String kind, @Path("ruleId") String ruleId, @Body Map<String, Object> rule);

    /**
     * Deletes by path alone and sends no body.
     */
    @DELETE("_matrix/client/r0/pushrules/global/{kind}/{ruleId}")
    Call<Void> deleteRule(@Path("kind") String kind, @Path("ruleId") String ruleId);
}
