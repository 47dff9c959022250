package org.gallarel.androidsdk.rest.model.sync;

/**
 * The unread counters of a room in a sync answer.
 */
public class RoomSyncUnreadNotifications {
    public Integer notificationCount;

    public Integer highlightCount;
}
