package org.gallarel.androidsdk.rest.model.sync;

/**
 * What a sync brings for a room the user is invited to.
 */
public class InvitedRoomSync {
    public RoomInviteState inviteState;
}
