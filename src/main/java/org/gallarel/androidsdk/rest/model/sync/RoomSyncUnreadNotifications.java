package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.annotations.SerializedName;

/**
 * The unread counters of a room in a sync answer.
 */
public class RoomSyncUnreadNotifications {
    @SerializedName("notification_count")
    public Integer notificationCount;

    @SerializedName("highlight_count")
    public Integer highlightCount;
}
