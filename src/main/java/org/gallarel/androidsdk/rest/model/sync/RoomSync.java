package org.gallarel.androidsdk.rest.model.sync;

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
    public RoomSyncAccountData accountData;

    // the unread counters
    public RoomSyncUnreadNotifications unreadNotifications;
}
