package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The answer of GET /sync.
 */
public class SyncResponse {
    // the user account data (m.direct, m.push_rules, m.ignored_user_list...)
    @SerializedName("account_data")
    public JsonObject accountData;

    // the token to send as "since" in the next request
    @SerializedName("next_batch")
    public String nextBatch;

    // the presence updates
    public PresenceSyncResponse presence;

    // the events sent to this device
    @SerializedName("to_device")
    public ToDeviceSyncResponse toDevice;

    // the rooms: joined, invited and left
    public RoomsSyncResponse rooms;
}
