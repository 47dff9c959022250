package org.gallarel.androidsdk.rest.model.search;

/**
 * Asks the media events before and after an event of a room.
 */
public class ContextMoreSearchRequest {
    public String room_id;

    public String since_id;

    public String before;

    public String after;

    public int limit;

    public ContextMoreSearchRequest(String room_id, String since_id, String before, String after, int limit) {
        this.room_id = room_id;
        this.since_id = since_id;
        this.before = before;
        this.after = after;
        this.limit = limit;
    }
}
