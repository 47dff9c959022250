package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.annotations.SerializedName;

/**
 * What a sync brings for a room the user is invited to.
 */
public class InvitedRoomSync {
    @SerializedName("invite_state")
    public RoomInviteState inviteState;
}
