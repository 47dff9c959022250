/*
 * Maps the answer of a room event search through Gson. search_categories holds room_events, which
 * carries each result with its rank, the total count, the words to highlight and the next_batch
 * token of the following page.
 */
package org.gallarel.androidsdk.rest.model.search;

import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.rest.model.Event;

import java.util.List;

/**
 * The answer of a search (POST /search).
 */
public class SearchResponse {
    @SerializedName("search_categories")
    public SearchCategories searchCategories;

    public static class SearchCategories {
        @SerializedName("room_events")
        public RoomEvents roomEvents;
    }

    public static class RoomEvents {
        public List<SearchResult> results;

        public Integer count;

        public List<String> highlights;

        @SerializedName("next_batch")
        public String nextBatch;
    }

    /**
     * A found event, and its rank.
     */
    public static class SearchResult {
        public Double rank;

        public Event result;
    }
}
