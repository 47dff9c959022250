package org.gallarel.androidsdk.rest.model.search;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the number of messages of each day, in a room or of a user, up to a day.
 */
public class DailyMsgSearchRequest {
    public String search_term;

    @SerializedName("user_id")
    public String uid;

    @SerializedName("room_id")
    public String roomId;

    @SerializedName("start_time")
    public String startTime;

    public DailyMsgSearchRequest(String search_term, String uid, String roomId, String startTime) {
        this.search_term = search_term;
        this.uid = uid;
        this.roomId = roomId;
        this.startTime = startTime;
    }
}
