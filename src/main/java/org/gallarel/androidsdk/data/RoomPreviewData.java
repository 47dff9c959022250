/*
 * Pairs a session with a room id for a room previewed before joining; both are set once at
 * construction and only read afterwards.
 */
package org.gallarel.androidsdk.data;

import org.gallarel.androidsdk.MXSession;

/**
 * A room shown before the user joins it.
 */
public class RoomPreviewData {
    private final MXSession mSession;

    private final String mRoomId;

    /**
     * Neither argument is checked, so either may be null.
     */
    public RoomPreviewData(MXSession session, String roomId) {
        mSession = session;
        mRoomId = roomId;
    }

    public MXSession getSession() {
        return mSession;
    }

    public String getRoomId() {
        return mRoomId;
    }
}
