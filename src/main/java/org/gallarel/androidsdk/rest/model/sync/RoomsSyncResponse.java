package org.gallarel.androidsdk.rest.model.sync;

import java.util.Map;

/**
 * The rooms of a sync answer, keyed by room id.
 */
public class RoomsSyncResponse {
    public Map<String, RoomSync> join;

    public Map<String, InvitedRoomSync> invite;

    public Map<String, RoomSync> leave;
}
