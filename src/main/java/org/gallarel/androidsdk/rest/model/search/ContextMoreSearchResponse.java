/*
 * Maps the answer of a context search, through Gson's snake_case names: the events before and
 * after an anchor event, and flags telling whether either side is exhausted.
 */
package org.gallarel.androidsdk.rest.model.search;

import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.rest.model.Event;

import java.util.List;

/**
 * The events before (up) and after (down) an event, and whether each side has no more.
 */
public class ContextMoreSearchResponse {
    @SerializedName("up_events")
    public List<Event> upEvents;

    @SerializedName("down_events")
    public List<Event> downEvents;

    @SerializedName("up_finished")
    public boolean upFinished;

    @SerializedName("down_finished")
    public boolean downFinished;

    /**
     * Prints list sizes rather than events, counting a null list as 0, so a log line stays short.
     */
    @Override
    public String toString() {
        return "ContextMoreSearchResponse{upEvents=" + (null == upEvents ? 0 : upEvents.size())
                + ", downEvents=" + (null == downEvents ? 0 : downEvents.size())
                + ", upFinished=" + upFinished + ", downFinished=" + downFinished + "}";
    }
}
