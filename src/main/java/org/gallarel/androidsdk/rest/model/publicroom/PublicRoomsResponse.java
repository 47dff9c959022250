package org.gallarel.androidsdk.rest.model.publicroom;

import org.gallarel.androidsdk.data.RoomState;

import java.util.List;

/**
 * The answer of a public rooms request: the state of each room.
 */
public class PublicRoomsResponse {
    public List<RoomState> chunk;
}
