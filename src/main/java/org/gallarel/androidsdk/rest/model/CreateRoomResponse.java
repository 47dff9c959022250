package org.gallarel.androidsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of POST /createRoom.
 */
public class CreateRoomResponse {
    @SerializedName("room_id")
    public String roomId;
}
