package org.gallarel.androidsdk.rest.api;

import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse;
import org.gallarel.androidsdk.rest.model.search.ContextMoreSearchRequest;
import org.gallarel.androidsdk.rest.model.search.ContextMoreSearchResponse;
import org.gallarel.androidsdk.rest.model.search.DailyMsgSearchRequest;
import org.gallarel.androidsdk.rest.model.search.DailyMsgSearchResult;
import org.gallarel.androidsdk.rest.model.search.SearchParams;
import org.gallarel.androidsdk.rest.model.search.SearchResponse;
import org.gallarel.androidsdk.rest.model.search.SearchRoomEventCategoryParams;
import org.gallarel.androidsdk.rest.model.search.SearchUsersParams;
import org.gallarel.androidsdk.rest.model.search.SearchUsersRequestResponse;
import org.gallarel.androidsdk.rest.model.sync.SyncResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The events API: sync, searches, and the reports of this fork.
 */
public interface EventsApi {

    /**
     * The events since a token (since, timeout, filter, set_presence).
     */
    @GET("_matrix/client/r0/sync")
    Call<SyncResponse> sync(@QueryMap Map<String, Object> params);

    @POST("_matrix/client/r0/search")
    Call<SearchResponse> searchEvents(@Body SearchParams searchParams, @Query("next_batch") String nextBatch);

    /**
     * The events of rooms, senders and types that hold a text.
     */
    @POST("_matrix/client/r0/search/advance")
    Call<AdvanceSearchResponse> advanceSearchEvents(@Body SearchRoomEventCategoryParams params, @Query("next_batch") String nextBatch);

    @POST("_matrix/client/r0/user_directory/search")
    Call<SearchUsersRequestResponse> searchUsers(@Body SearchUsersParams searchUsersParams);

    /**
     * The number of messages of each day.
     */
    @POST("_matrix/client/r0/search/daily_count")
    Call<List<DailyMsgSearchResult>> dailyMsgCntSearch(@Body DailyMsgSearchRequest request);

    /**
     * The media events before and after an event.
     */
    @POST("_matrix/client/r0/search/context_more")
    Call<ContextMoreSearchResponse> contextMoreSearch(@Body ContextMoreSearchRequest request);

    /**
     * Tells the server which depths of a room's history did not arrive ({"depth": [from, to]}).
     */
    @POST("_matrix/client/r0/report/miss_event")
    Call<Void> reportMissEvent(@Body Map<String, Object> params);

    /**
     * Tells the server whether the app is in the foreground ({"state": 0 or 1}).
     */
    @POST("_matrix/client/r0/report/foreground_state")
    Call<Void> reportForegroundState(@Body Map<String, Object> params);

    @GET("_matrix/client/r0/voip/turnServer")
    Call<Void> turnServer(@Query("user_id") String userId);
}
