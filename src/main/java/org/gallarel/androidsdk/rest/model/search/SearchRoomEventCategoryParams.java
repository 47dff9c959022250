package org.gallarel.androidsdk.rest.model.search;

import java.util.Map;

/**
 * The room_events category of a search request: the words, their order, the context asked around
 * each result, and the filter.
 */
public class SearchRoomEventCategoryParams {
    public String search_term;

    // "recent" or "rank"
    public String order_by;

    public Map<String, Object> event_context;

    public Map filter;
}
