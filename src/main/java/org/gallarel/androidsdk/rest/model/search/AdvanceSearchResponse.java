package org.gallarel.androidsdk.rest.model.search;

import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.rest.model.Event;

import java.util.List;

/**
 * The answer of an advanced search: the found events themselves, and the token of the next page.
 */
public class AdvanceSearchResponse {
    @SerializedName("search_categories")
    public SearchCategories searchCategories;

    public static class SearchCategories {
        @SerializedName("room_events")
        public RoomEvents roomEvents;
    }

    public static class RoomEvents {
        public List<Event> results;

        public Integer count;

        @SerializedName("next_batch")
        public String nextBatch;
    }
}
