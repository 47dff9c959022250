package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.JsonObject;

/**
 * The answer of GET /sync.
 */
public class SyncResponse {
    // the user account data (m.direct, m.push_rules, m.ignored_user_list...)
    public JsonObject accountData;

    // the token to send as "since" in the next request
    public String nextBatch;

    // the presence updates
    public PresenceSyncResponse presence;

    // the events sent to this device
    public ToDeviceSyncResponse toDevice;

    // the rooms: joined, invited and left
    public RoomsSyncResponse rooms;
}
