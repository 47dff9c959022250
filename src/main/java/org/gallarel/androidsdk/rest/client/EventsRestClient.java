/*
 * Sends search, sync and reporting requests to the home server through the inherited mApi
 * interface, wrapping most calls in RestAdapterCallback so that a retry re-runs the same public
 * method with the same arguments. Searches use a "latest request wins" scheme. Each call writes a
 * stamp (current time in ms plus some of its inputs) into one of four identifier fields. Its
 * callback forwards an outcome only while that field still holds the stamp, then nulls it.
 * Starting another search on the same field, or calling the matching cancel method, silences the
 * earlier callback. Both message searches share one field, the three media searches share another,
 * and user search and context search have one each; syncFromToken can stop before any request when
 * a stored preference flag is set.
 */
package org.gallarel.androidsdk.rest.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.rest.api.EventsApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.User;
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
import org.gallarel.androidsdk.rest.model.search.SearchUsersResponse;
import org.gallarel.androidsdk.rest.model.sync.SyncResponse;
import org.gallarel.androidsdk.util.Log;

import retrofit2.Callback;

/**
 * Class allowing the events management.
 */
public class EventsRestClient extends RestClient<EventsApi> {
    /**
     * Connection timeout for sync requests, 30,000 ms; syncFromToken doubles it to 60,000 ms when
     * the token is null.
     */
    private static final int EVENT_STREAM_TIMEOUT_MS = 30 * 1000;
    // identifier of each active search requests.
    private String mSearchEventsPatternIdentifier = null;
    /**
     * Shared by advanceSearchMedias, searchMedias and searchMediasByText, so only the most
     * recently started of these three can deliver a result; cancelSearchMediasByText nulls it.
     */
    private String mSearchEventsMediaNameIdentifier = null;
    /**
     * Stamp of the active searchUsers call: time in ms, pattern and limit joined by spaces;
     * cancelUsersSearch nulls it.
     */
    private String mSearchUsersPatternIdentifier = null;
    /**
     * Stamp of the active contextMoreSearch call, built from the time and every argument;
     * cancelContextMoreSearch nulls it.
     */
    private String mContextMoreSearchIdentifier = null;

    /**
     * {@inheritDoc}
     */
    public EventsRestClient(HomeServerConnectionConfig hsConfig) {
        // Binds the base client to the EventsApi interface, which is the type of the mApi field
        // every request below goes through.
        super(hsConfig, EventsApi.class, "", false);
    }

    /**
     * 高级查找
     * @param search_term
     * @param roomIds
     * @param senderIds
     * @param beforeLimit
     * @param afterLimit
     * @param nextBatch
     * @param anApiCallback
     */
    public void advanceSearchMessagesByText(String search_term, String roomIds, String senderIds, int beforeLimit, int afterLimit, String nextBatch,
                                                     final ApiCallback<AdvanceSearchResponse> anApiCallback){

        // Unlike searchMessagesByText, this body has no search_categories wrapper, ordering or
        // event context. The filter holds rooms and senders as single strings, the type "text" and
        // a page size fixed at 10.
        SearchRoomEventCategoryParams eventCategoryParams = new SearchRoomEventCategoryParams();
        eventCategoryParams.search_term = search_term;
        eventCategoryParams.filter = new HashMap();
        eventCategoryParams.filter.put("rooms", roomIds);
        // A null or empty senderIds becomes "", so the "senders" key is always present; the
        // five-argument overload passes null and so sends "senders": "".
        String senders = TextUtils.isEmpty(senderIds) ? "" : senderIds;
        eventCategoryParams.filter.put("senders", senders);
        eventCategoryParams.filter.put("types", "text");
        eventCategoryParams.filter.put("limit", 10);

        // The stamp is the current time in ms as decimal text followed by the term, e.g. time 1234
        // and "cat" give "1234cat". A null term appends the text "null".
        final String aSearchableIdentifier =System.currentTimeMillis()+"";
        // Writing the field makes this the active message search, so any message search still in
        // flight, from this method or from searchMessagesByText, will have its outcome dropped.
        mSearchEventsPatternIdentifier = aSearchableIdentifier + search_term;

        // nextBatch travels beside the body rather than inside it. The retry callback below
        // re-runs this whole method, which takes a fresh stamp so the retried request becomes the
        // active one.
        mApi.advanceSearchEvents(eventCategoryParams, nextBatch).enqueue(new RestAdapterCallback<AdvanceSearchResponse>("searchMessageText", null, new ApiCallback<AdvanceSearchResponse>() {
            // True only while the field still holds this call's stamp; a newer search replaces it
            // and cancelSearchMessagesByText nulls it, and TextUtils.equals of null and a string
            // is false.
            private boolean isActiveRequest() {
                return TextUtils.equals(mSearchEventsPatternIdentifier, aSearchableIdentifier + search_term);
            }

            // Every outcome follows the same pattern: forward only if active, tolerate a null
            // caller callback, then null the field so later stale responses are ignored.
            public void onSuccess(AdvanceSearchResponse aSearchResponses) {
                if(this.isActiveRequest()) {
                    if(anApiCallback != null) {
                        anApiCallback.onSuccess(aSearchResponses);
                    }

                    // Nulled after delivery so the field reads null once no message search is
                    // pending, and a late duplicate response cannot be delivered twice.
                    mSearchEventsPatternIdentifier = null;
                }
            }

            public void onNetworkError(Exception e) {
                if(this.isActiveRequest()) {
                    if(anApiCallback != null) {
                        anApiCallback.onNetworkError(e);
                    }

                    mSearchEventsPatternIdentifier = null;
                }
            }

            public void onMatrixError(MatrixError matrixError) {
                if(this.isActiveRequest()) {
                    if(anApiCallback != null) {
                        anApiCallback.onMatrixError(matrixError);
                    }

                    mSearchEventsPatternIdentifier = null;
                }
            }

            public void onUnexpectedError(Exception e) {
                if(this.isActiveRequest()) {
                    if(anApiCallback != null) {
                        anApiCallback.onUnexpectedError(e);
                    }

                    mSearchEventsPatternIdentifier = null;
                }
            }
        }, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                // Calls the method again with the original arguments instead of re-enqueuing the
                // same call, so the stamp and body are rebuilt.
                advanceSearchMessagesByText(search_term, roomIds, senderIds,  beforeLimit, afterLimit,  nextBatch, anApiCallback);
            }
        }));
    }

    /**
     * 高级查找
     * @param search_term
     * @param roomIds
     * @param beforeLimit
     * @param afterLimit
     * @param nextBatch
     * @param anApiCallback
     */
    public void advanceSearchMessagesByText(String search_term, String roomIds, int beforeLimit, int afterLimit, String nextBatch,
                                                     final ApiCallback<AdvanceSearchResponse> anApiCallback){
          // Passes null senders, which the main overload turns into an empty "senders" string.
          advanceSearchMessagesByText(search_term, roomIds, null, beforeLimit, afterLimit, nextBatch,
                  anApiCallback);
    }

    /**
     * 媒体库高级查找
     * @param search_term
     * @param roomIds
     * @param senderIdList
     * @param keys
     * @param nextBatch
     * @param limit
     * @param anApiCallback
     */
    public void advanceSearchMedias(String search_term, String roomIds, String senderIdList, String keys, String nextBatch, int limit,
                                    final ApiCallback<AdvanceSearchResponse> anApiCallback){

        // Same body shape as advanceSearchMessagesByText, but a null term, sender list or keys
        // becomes "", the caller's keys string is the "types" filter, and the caller sets the page
        // size; roomIds is put as given, null included.
        SearchRoomEventCategoryParams eventCategoryParams = new SearchRoomEventCategoryParams();

        eventCategoryParams.search_term = search_term == null ? "" : search_term;
        eventCategoryParams.filter = new HashMap();
        eventCategoryParams.filter.put("rooms", roomIds);
        eventCategoryParams.filter.put("senders", senderIdList == null ? "" : senderIdList);
        eventCategoryParams.filter.put("types", keys == null ? "" : keys);
        eventCategoryParams.filter.put("limit", limit);

        // The stamp uses the raw search_term, so a null term stamps as the time followed by "null"
        // even though "" is what gets sent; the stamp and the check below still match because both
        // use the same raw value.
        final String aSearchableIdentifier =System.currentTimeMillis()+"";
        // Writing the media field supersedes any in-flight searchMedias or searchMediasByText call
        // as well, since all three share it.
        mSearchEventsMediaNameIdentifier = aSearchableIdentifier + search_term;

        mApi.advanceSearchEvents(eventCategoryParams, nextBatch).enqueue(new RestAdapterCallback<AdvanceSearchResponse>("advanceSearchMedias", null, new ApiCallback<AdvanceSearchResponse>() {
            private boolean isActiveRequest() {
                return TextUtils.equals(mSearchEventsMediaNameIdentifier, aSearchableIdentifier + search_term);
            }

            // The caller's callback is invoked without a null check in all four outcomes, so
            // callers must pass a non-null callback.
            public void onSuccess(AdvanceSearchResponse aSearchResponses) {
                if(this.isActiveRequest()) {
                    anApiCallback.onSuccess(aSearchResponses);

                    mSearchEventsMediaNameIdentifier = null;
                }
            }

            public void onNetworkError(Exception e) {
                if(this.isActiveRequest()) {
                    anApiCallback.onNetworkError(e);

                    mSearchEventsMediaNameIdentifier = null;
                }
            }

            public void onMatrixError(MatrixError matrixError) {
                if(this.isActiveRequest()) {
                    anApiCallback.onMatrixError(matrixError);

                    mSearchEventsMediaNameIdentifier = null;
                }
            }

            public void onUnexpectedError(Exception e) {
                if(this.isActiveRequest()) {
                    anApiCallback.onUnexpectedError(e);

                    mSearchEventsMediaNameIdentifier = null;
                }
            }
        }, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                // Re-runs with the same arguments, which restamps the media field.
                advanceSearchMedias(search_term, roomIds, senderIdList, keys, nextBatch, limit,
                        anApiCallback);
            }
        }));
    }

    /**
     * 搜索消息
     * @param search_term
     * @param roomIds
     * @param beforeLimit
     * @param afterLimit
     * @param nextBatch
     * @param anApiCallback
     */
    public void searchMessagesByText(String search_term,
                                         final List<String> roomIds, int beforeLimit, int afterLimit, String nextBatch,
                                         final ApiCallback<SearchResponse> anApiCallback) {

        // Delegates with a null sender list, so the main overload leaves "senders" out of the
        // filter entirely rather than sending an empty value.
        this.searchMessagesByText(search_term, roomIds, null,beforeLimit,afterLimit, nextBatch, anApiCallback);
    }

    /**
     * 取消搜索消息
     */
    public void cancelSearchMessagesByText(){
        // Nulls the stamp shared by both message-search methods, so whichever one is in flight
        // drops its outcome; nothing here touches the enqueued call itself.
        mSearchEventsPatternIdentifier = null;
    }


    /**
     * 搜索消息
     * @param search_term
     * @param roomIds
     * @param senderIdList
     * @param beforeLimit
     * @param afterLimit
     * @param nextBatch
     * @param anApiCallback
     */
    public void searchMessagesByText(String search_term,
                                         final List<String> roomIds, final List<String> senderIdList, int beforeLimit, int afterLimit,  String nextBatch,
                                         final ApiCallback<SearchResponse> anApiCallback) {

        // Builds the nested search body: a "room_events" category ordered by "recent", with an
        // event context asking for beforeLimit events before and afterLimit after each hit, plus
        // sender profiles.
        SearchParams params = new SearchParams();

        SearchRoomEventCategoryParams eventCategoryParams = new SearchRoomEventCategoryParams();
        eventCategoryParams.search_term = search_term;
        eventCategoryParams.order_by = "recent";
        eventCategoryParams.event_context = new HashMap<>();
        eventCategoryParams.event_context.put("before_limit",beforeLimit);
        eventCategoryParams.event_context.put("after_limit",afterLimit);
        eventCategoryParams.event_context.put("include_profile",true);
        eventCategoryParams.filter = new HashMap<>();
        // Null rooms or sender lists are left out of the filter instead of being sent as null.
        if (roomIds != null) {
            eventCategoryParams.filter.put("rooms", roomIds);
        }
        if(senderIdList !=  null){
            eventCategoryParams.filter.put("senders", senderIdList);
        }

        params.search_categories = new HashMap<>();
        params.search_categories.put("room_events", eventCategoryParams);

        final String aSearchableIdentifier =System.currentTimeMillis()+"";
        // Same time-plus-term stamp as advanceSearchMessagesByText, written to the same field, so
        // the two methods cancel each other.
        mSearchEventsPatternIdentifier = aSearchableIdentifier + search_term;

        mApi.searchEvents(params, nextBatch).enqueue(new RestAdapterCallback<SearchResponse>("searchMessageText", null,
                new ApiCallback<SearchResponse>() {
                    private boolean isActiveRequest() {
                        return TextUtils.equals(mSearchEventsPatternIdentifier, aSearchableIdentifier+search_term);
                    }

                    @Override
                    public void onSuccess(SearchResponse aSearchResponses) {
                        // Forwards and clears only when active; here a null caller callback is
                        // tolerated.
                        if (isActiveRequest()) {
                            if (null != anApiCallback) {
                                anApiCallback.onSuccess(aSearchResponses);
                            }

                            mSearchEventsPatternIdentifier = null;
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        if (isActiveRequest()) {
                            if (null != anApiCallback) {
                                anApiCallback.onNetworkError(e);
                            }

                            mSearchEventsPatternIdentifier = null;
                        }
                    }

                    @Override
                    public void onMatrixError(MatrixError matrixError) {
                        if (isActiveRequest()) {
                            if (null != anApiCallback) {
                                anApiCallback.onMatrixError(matrixError);
                            }

                            mSearchEventsPatternIdentifier = null;
                        }
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        if (isActiveRequest()) {
                            if (null != anApiCallback) {
                                anApiCallback.onUnexpectedError(e);
                            }

                            mSearchEventsPatternIdentifier = null;
                        }
                    }
                }, new RestAdapterCallback.RequestRetryCallBack() {

            @Override
            public void onRetry() {
                // Retry re-runs this seven-argument overload with the same values and takes a
                // fresh stamp.
                searchMessagesByText(search_term, roomIds, senderIdList, beforeLimit, afterLimit, nextBatch, anApiCallback);
            }
        }));
    }

    /**
     * 取消搜索名字
     */
    public void cancelSearchMediasByText(){
        // Nulls the stamp shared by the three media searches, silencing whichever one is in
        // flight.
        mSearchEventsMediaNameIdentifier = null;
    }

    /**
     * 搜索媒体
     * @param search_term
     * @param roomIds
     * @param keys
     * @param anApiCallback
     */
    public void searchMedias(String search_term,
                                    final List<String> roomIds, final List<String> keys, String nextBatch,
                                    final ApiCallback<SearchResponse> anApiCallback) {

        // Delegates with limit 0, which the main overload treats as no limit and leaves out of the
        // filter.
        this.searchMedias(search_term, roomIds, keys, nextBatch,0, anApiCallback);
    }


    /**
     * 搜索媒体
     * @param search_term
     * @param roomIds
     * @param keys
     * @param limit
     * @param anApiCallback
     */
    public void searchMedias(String search_term,
                                    final List<String> roomIds, final List<String> keys, String nextBatch, int limit,
                                    final ApiCallback<SearchResponse> anApiCallback) {

        // Body like searchMessagesByText but with no event context. keys is put as the "types"
        // filter even when null, while rooms is added only when non-null.
        SearchParams params = new SearchParams();

        SearchRoomEventCategoryParams eventCategoryParams = new SearchRoomEventCategoryParams();
        eventCategoryParams.search_term = search_term;
        eventCategoryParams.order_by = "recent";
        eventCategoryParams.filter = new HashMap<>();
        if (roomIds != null) {
            eventCategoryParams.filter.put("rooms", roomIds);
        }
        eventCategoryParams.filter.put("types", keys);
        // Only a positive limit is sent: 20 adds "limit": 20, while 0 or -5 adds nothing.
        if(limit > 0) {
            eventCategoryParams.filter.put("limit", limit);
        }
        params.search_categories = new HashMap<>();
        params.search_categories.put("room_events", eventCategoryParams);

        final String aSearchableIdentifier =System.currentTimeMillis()+"";
        // Supersedes any in-flight search from the other two media methods.
        mSearchEventsMediaNameIdentifier = aSearchableIdentifier + search_term;

        mApi.searchEvents(params, nextBatch).enqueue(new RestAdapterCallback<SearchResponse>("searchMediasByText", null,
                new ApiCallback<SearchResponse>() {
                    private boolean isActiveRequest() {
                        return TextUtils.equals(mSearchEventsMediaNameIdentifier, aSearchableIdentifier+search_term);
                    }

                    @Override
                    public void onSuccess(SearchResponse aSearchResponses) {
                        if (isActiveRequest()) {
                            // Invoked without a null check, so the caller's callback must be
                            // non-null.
                            anApiCallback.onSuccess(aSearchResponses);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onNetworkError(e);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }

                    @Override
                    public void onMatrixError(MatrixError matrixError) {
                        if (isActiveRequest()) {
                            anApiCallback.onMatrixError(matrixError);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onUnexpectedError(e);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }
                }, new RestAdapterCallback.RequestRetryCallBack() {

            @Override
            public void onRetry() {
                // Retry re-runs with the same arguments and restamps the media field.
                searchMedias(search_term, roomIds, keys, nextBatch, limit, anApiCallback);
            }
        }));
    }

    /**
     * 搜索媒体
     * @param search_term
     * @param roomIds
     * @param beforeLimit
     * @param afterLimit
     * @param nextBatch
     * @param anApiCallback
     */
    public void searchMediasByText(String search_term,
                                   final List<String> roomIds, int beforeLimit, int afterLimit, String nextBatch,
                                   final ApiCallback<SearchResponse> anApiCallback) {

        // Restricts hits to message events carrying a URL. It uses a fixed "types" list holding
        // only "m.room.message" plus "contains_url" true, and keeps the same recent ordering and
        // context window as searchMessagesByText.
        SearchParams params = new SearchParams();

        SearchRoomEventCategoryParams eventCategoryParams = new SearchRoomEventCategoryParams();
        eventCategoryParams.search_term = search_term;
        eventCategoryParams.order_by = "recent";

        eventCategoryParams.event_context = new HashMap<>();
        eventCategoryParams.event_context.put("before_limit",beforeLimit);
        eventCategoryParams.event_context.put("after_limit",afterLimit);
        eventCategoryParams.event_context.put("include_profile",true);

        eventCategoryParams.filter = new HashMap<>();

        if (roomIds != null) {
            eventCategoryParams.filter.put("rooms", roomIds);
        }
        List<String> types = new ArrayList<>();
        types.add("m.room.message");

        eventCategoryParams.filter.put("types", types);
        eventCategoryParams.filter.put("contains_url", true);

        params.search_categories = new HashMap<>();
        params.search_categories.put("room_events", eventCategoryParams);

        final String aSearchableIdentifier =System.currentTimeMillis()+"";
        // Shares the media field, so this call and the other media searches cancel each other.
        mSearchEventsMediaNameIdentifier = aSearchableIdentifier + search_term;

        mApi.searchEvents(params, nextBatch).enqueue(new RestAdapterCallback<SearchResponse>("searchMediasByText", null,
                new ApiCallback<SearchResponse>() {
                    private boolean isActiveRequest() {
                        return TextUtils.equals(mSearchEventsMediaNameIdentifier, aSearchableIdentifier+search_term);
                    }

                    @Override
                    public void onSuccess(SearchResponse aSearchResponses) {
                        if (isActiveRequest()) {
                            // Invoked without a null check, so the caller's callback must be
                            // non-null.
                            anApiCallback.onSuccess(aSearchResponses);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onNetworkError(e);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }

                    @Override
                    public void onMatrixError(MatrixError matrixError) {
                        if (isActiveRequest()) {
                            anApiCallback.onMatrixError(matrixError);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onUnexpectedError(e);

                            mSearchEventsMediaNameIdentifier = null;
                        }
                    }
                }, new RestAdapterCallback.RequestRetryCallBack() {

            @Override
            public void onRetry() {
                // Retry re-runs with the same arguments and restamps the media field.
                searchMediasByText(search_term, roomIds, beforeLimit, afterLimit, nextBatch, anApiCallback);
            }
        }));
    }


    /**
     * 取消搜索人
     */
    public void cancelUsersSearch() {
        // Nulls the user-search stamp so an in-flight searchUsers drops its outcome.
        mSearchUsersPatternIdentifier = null;
    }

    /**
     * Search users.
     * @param anApiCallback the callback to get the data
     */
    public void searchUsers(final String pattern,
                                final Integer limit,
                                final Set<String> excludedUserIds,
                                final ApiCallback<SearchUsersResponse> anApiCallback) {
        // limit is an Integer unboxed in the addition below, so a null limit throws
        // NullPointerException before any request is made.
        SearchUsersParams params = new SearchUsersParams();
        params.search_term = pattern;

        // Asks for extra rows to make room for users removed later: limit 10 with 3 excluded ids
        // requests 13, so up to 10 can remain after filtering.
        params.limit = limit + ((null == excludedUserIds) ? 0 : excludedUserIds.size());

        // The stamp joins time, pattern and limit with spaces, e.g. time 1234, "ann" and 10 give
        // "1234 ann 10".
        final String aSearchableIdentifier =System.currentTimeMillis()+" "+pattern+" "+limit;
        mSearchUsersPatternIdentifier = aSearchableIdentifier;

        mApi.searchUsers(params).enqueue(new RestAdapterCallback<SearchUsersRequestResponse>("searchUsers", null,
                new ApiCallback<SearchUsersRequestResponse>() {
                    private boolean isActiveRequest() {
                        return TextUtils.equals(mSearchUsersPatternIdentifier, aSearchableIdentifier);
                    }

                    @Override
                    public void onSuccess(SearchUsersRequestResponse responses) {
                        if (isActiveRequest()) {

                                // Converts the raw reply into SearchUsersResponse, copying limited
                                // and mapping each kept entry's display_name to User.displayname.
                                SearchUsersResponse searchUsersResponse = new SearchUsersResponse();
                                searchUsersResponse.limited = responses.limited;
                            searchUsersResponse.results= new ArrayList<>();

                            // An empty set stands in for a null exclusion set so the loop needs no
                            // null check.
                            Set<String> skippedUserIds = (null == excludedUserIds) ? new HashSet<String>() : excludedUserIds;

                            // A null results list yields an empty list in the response, never
                            // null.
                            if(responses.results != null){
                                for(SearchUsersRequestResponse.User user : responses.results){
                                    // Drops entries with no user_id and excluded ones. The list is
                                    // not trimmed back to limit, so it can hold up to limit plus
                                    // the excluded count when excluded users are absent from the
                                    // reply.
                                    if(user.user_id != null && (!skippedUserIds.contains(user.user_id))){
                                        User aUser = new User();
                                        aUser.user_id = user.user_id;
                                        aUser.avatar_url = user.avatar_url;
                                        aUser.displayname = user.display_name;
                                        searchUsersResponse.results.add(aUser);
                                    }
                                }
                            }

                            // Invoked without a null check, so the caller's callback must be
                            // non-null.
                            anApiCallback.onSuccess(searchUsersResponse);

                            mSearchUsersPatternIdentifier = null;
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onNetworkError(e);

                            mSearchUsersPatternIdentifier = null;
                        }
                    }

                    @Override
                    public void onMatrixError(MatrixError matrixError) {
                        if (isActiveRequest()) {
                            anApiCallback.onMatrixError(matrixError);

                            mSearchUsersPatternIdentifier = null;
                        }
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onUnexpectedError(e);

                            mSearchUsersPatternIdentifier = null;
                        }
                    }
                }, new RestAdapterCallback.RequestRetryCallBack() {

            @Override
            public void onRetry() {
                // Retry re-runs with the same exclusion set, so the requested row count is
                // enlarged the same way again.
                searchUsers(pattern, limit, excludedUserIds,anApiCallback);
            }
        }));
    }


    /**
     * Synchronise with the events stream until the provided token becomes invalid.
     * @param fromToken the token to start synchronising from.
     * @param serverTimeout the maximum time in ms to wait for an event.
     * @param clientTimeout the maximum time in ms the SDK must wait for the server response
     * @param setPresence set to "offline" to hide the user from presence
     * @param filterId the filter ID
     * @param anApiCallback the callback to get the data
     */
    public void syncFromToken(String fromToken, int serverTimeout, int clientTimeout, String setPresence, String filterId, Context context, final ApiCallback<SyncResponse> anApiCallback) {
        // With a context, a stored preference flag blocks the sync: if it is true, or reading it
        // throws, the callback gets a MatrixError with a fixed message and no request is sent. A
        // null context skips this check.
        if(context != null){
            Log.d("synctrace", "syncFromToken88");
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE);
                boolean isInRealNameVerfication = sharedPreferences.getBoolean("is_in_realname_verification",false);
                if(isInRealNameVerfication){
                    MatrixError matrixError = new MatrixError();
                    matrixError.error = "now is in realname verification";
                    // The caller's callback must be non-null on this early-return path.
                    anApiCallback.onMatrixError(matrixError);
                    return;
                }
            }catch (Exception e){
                MatrixError matrixError = new MatrixError();
                matrixError.error = "now is in realname verification";
                anApiCallback.onMatrixError(matrixError);
                return;
            }
        }

        Log.d("synctrace", "syncFromToken 9999999999999");

        Map<String, Object> params = new HashMap<>();

        // A null or empty token omits "since" from the query.
        if (!TextUtils.isEmpty(fromToken)) {
            params.put("since", fromToken);
        }

        // Only -1 is replaced, by 30; any other value, 0 included, is sent unchanged as "timeout".
        int timeout = serverTimeout;
        if (-1 == serverTimeout) {
            timeout = 30;
        }

        if (!TextUtils.isEmpty(setPresence)) {
            params.put("set_presence", setPresence);
        }

        if (!TextUtils.isEmpty(filterId)) {
            params.put("filter", filterId);
        }

        params.put("timeout", timeout);

        int millisecondToWait = EVENT_STREAM_TIMEOUT_MS;

        // The check is against null only: an empty-string token sends no "since" yet keeps the
        // 30,000 ms timeout, while null gets 60,000 ms.
        if (null == fromToken) {
            // the initial sync (no token) gets twice the connection timeout
            millisecondToWait *= 2;
        }

        // Set before enqueue so this request uses the value chosen above.
        setConnectionTimeout(millisecondToWait);
        // Retry re-runs the whole method, so the preference check and timeout choice are repeated.
        mApi.sync(params).enqueue(new RestAdapterCallback<SyncResponse>("syncFromToken", null, false, anApiCallback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                syncFromToken(fromToken,serverTimeout,clientTimeout,setPresence,filterId,context,anApiCallback);
            }
        }));

        Log.i("ttt", "sync111111111111111111111111111");
    }



    /**
     * Sends the int array under the "depth" key; a retry resends the same array.
     */
    public void reportMissEvent(final int[] depth, final ApiCallback<Void> apiCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("depth", depth);
        mApi.reportMissEvent(param).enqueue(new RestAdapterCallback<Void>("reportMissEvent", null, apiCallback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                reportMissEvent(depth,apiCallback);
            }
        }));
    }


    /**
     * Uses a plain retrofit Callback, so there is no RestAdapterCallback wrapping or retry here
     * and the caller handles every outcome.
     */
    public void turnServer(String userId, Callback<Void> callback) {
        mApi.turnServer(userId).enqueue(callback);
    }


    /**
     * Wraps uid, roomId and startTime in a DailyMsgSearchRequest whose first field is "". No stamp
     * is kept, so every call's outcome is delivered.
     */
    public void dailyMsgSearch(String uid, String roomId, String startTime, final ApiCallback<List<DailyMsgSearchResult>> apiCallback) {
        DailyMsgSearchRequest request = new DailyMsgSearchRequest("", uid, roomId, startTime);
        mApi.dailyMsgCntSearch(request).enqueue(
                new RestAdapterCallback<List<DailyMsgSearchResult>>("dailyMsgSearch", null, apiCallback, new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        dailyMsgSearch(uid,roomId, startTime, apiCallback);
                    }
                }));
    }

    /**
     * Sends state under the "state" key with no stamp, so every outcome is delivered; a retry
     * resends the same state.
     */
    public void reportForegroundState(int state, ApiCallback<Void> apiCallback){
        Map<String, Object> param = new HashMap<>();
        param.put("state", state);
        mApi.reportForegroundState(param).enqueue(
                new RestAdapterCallback<>("reportForegroundState", null, apiCallback, new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        reportForegroundState( state, apiCallback);
                    }
                }));
    }

    /**
     * Context search with its own stamp field, so it never cancels or is cancelled by the other
     * searches.
     */
    public void contextMoreSearch(final String room_id, String since_id, String before, String after, int limit, final ApiCallback<ContextMoreSearchResponse> anApiCallback){
        ContextMoreSearchRequest contextMoreSearchRequest = new ContextMoreSearchRequest(room_id, since_id, before, after, limit);

        // Every argument is part of the stamp, e.g. time 1234, room "r1", since "s1", before "b",
        // after null and limit 20 give "1234 r1 s1 b null 20".
        final String aSearchableIdentifier =System.currentTimeMillis()+" "+room_id+" "+since_id+" "+before+" "+after+" "+limit;
        mContextMoreSearchIdentifier = aSearchableIdentifier;
        // Only the latest contextMoreSearch delivers; each outcome then nulls the field.
        mApi.contextMoreSearch(contextMoreSearchRequest).enqueue(new RestAdapterCallback<ContextMoreSearchResponse>("contextMoreSearch", null,
                new ApiCallback<ContextMoreSearchResponse>() {
                    private boolean isActiveRequest() {
                        return TextUtils.equals(mContextMoreSearchIdentifier, aSearchableIdentifier);
                    }

                    @Override
                    public void onSuccess(ContextMoreSearchResponse aSearchResponses) {
                        if (isActiveRequest()) {
                            // Invoked without a null check, so the caller's callback must be
                            // non-null.
                            anApiCallback.onSuccess(aSearchResponses);

                            mContextMoreSearchIdentifier = null;
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onNetworkError(e);

                            mContextMoreSearchIdentifier = null;
                        }
                    }

                    @Override
                    public void onMatrixError(MatrixError matrixError) {
                        if (isActiveRequest()) {
                            anApiCallback.onMatrixError(matrixError);

                            mContextMoreSearchIdentifier = null;
                        }
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        if (isActiveRequest()) {
                            anApiCallback.onUnexpectedError(e);

                            mContextMoreSearchIdentifier = null;
                        }
                    }
                }, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                // Retry re-runs with the same arguments and takes a fresh stamp.
                contextMoreSearch(room_id, since_id, before, after, limit, anApiCallback);
            }
        }));
    }

    /**
     * Nulls the stamp so an in-flight contextMoreSearch drops its outcome; the enqueued call
     * itself is untouched.
     */
    public void cancelContextMoreSearch(){
        mContextMoreSearchIdentifier = null;
    }
}
