package org.gallarel.androidsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of POST /join/{roomIdOrAlias}.
 */
public class RoomResponse {
    @SerializedName("room_id")
    public String roomId;
}
