package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.gallarel.androidsdk.rest.model.Event;

/**
 * The timeline of a room in a sync answer.
 */
public class RoomSyncTimeline {
    public List<Event> events;

    // true when the server left out events between the previous sync and this one
    public boolean limited;

    // the token to paginate back from the first event
    @SerializedName("prev_batch")
    public String prevBatch;
}
