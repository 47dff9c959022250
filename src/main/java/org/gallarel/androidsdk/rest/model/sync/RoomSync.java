package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.annotations.SerializedName;

/**
 * What a sync brings for one joined or left room.
 */
public class RoomSync {
    // the state before the timeline
    public RoomSyncState state;

    // the timeline of messages and state changes
    public RoomSyncTimeline timeline;

    // typing notifications and receipts
    public RoomSyncEphemeral ephemeral;

    // the room account data (tags, read marker)
    @SerializedName("account_data")
    public RoomSyncAccountData accountData;

    // the unread counters
    @SerializedName("unread_notifications")
    public RoomSyncUnreadNotifications unreadNotifications;
}
