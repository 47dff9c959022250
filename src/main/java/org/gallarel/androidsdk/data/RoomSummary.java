package org.gallarel.androidsdk.data;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.RoomMember;

/**
 * What the conversation list shows of a room: its latest event, the state at that event, the
 * unread counters, the tags and, for an invitation, who invited the user.
 */
public class RoomSummary {
    private String mRoomId;

    // the user this summary belongs to
    private String mMatrixId;

    private Event mLatestReceivedEvent;

    private RoomState mLatestRoomState;

    private String mInviterUserId;

    private boolean mIsInvited;

    private String mReadReceiptEventId;

    private String mReadMarkerEventId;

    // the messages received since the read receipt
    private int mUnreadEventsCount;

    // the counters sent by the server
    private int mNotificationCount;
    private int mHighlightCount;

    private Set<String> mRoomTags = new HashSet<>();

    public RoomSummary() {
    }

    public RoomSummary(String roomId, String matrixId) {
        mRoomId = roomId;
        mMatrixId = matrixId;
    }

    /**
     * @return true for the events that a summary shows as the latest one
     */
    public static boolean isSupportedEvent(Event event) {
        if (event == null || event.type == null) {
            return false;
        }
        switch (event.type) {
            case Event.EVENT_TYPE_MESSAGE:
            case "m.room.encrypted":
            case "m.room.name":
            case "m.room.topic":
            case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
            case "m.room.third_party_invite":
            case "m.call.invite":
            case "m.call.hangup":
                return true;
            default:
                return event.type.startsWith("m.room.ext") || event.type.startsWith("fc.");
        }
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getMatrixId() {
        return mMatrixId;
    }

    public Event getLatestReceivedEvent() {
        return mLatestReceivedEvent;
    }

    public RoomState getLatestRoomState() {
        return mLatestRoomState;
    }

    /**
     * @return the room name of the latest state; without one, the names of the other members (a direct chat's
     * name is its other member's); null without state or other members
     */
    public String getRoomName() {
        if (mLatestRoomState == null || !TextUtils.isEmpty(mLatestRoomState.name)) {
            return mLatestRoomState == null ? null : mLatestRoomState.name;
        }
        StringBuilder names = new StringBuilder();
        for (RoomMember member : mLatestRoomState.getActiveMembers()) {
            if (!TextUtils.equals(member.getUserId(), mMatrixId)) {
                names.append(names.length() == 0 ? "" : ", ").append(mLatestRoomState.getMemberName(member.getUserId()));
            }
        }
        return names.length() > 0 ? names.toString() : null;
    }

    /**
     * @return the room topic of the latest state, or null
     */
    public String getRoomTopic() {
        return mLatestRoomState == null ? null : mLatestRoomState.topic;
    }

    /**
     * @return the room name; without one, the names of the other members; else the room id
     */
    public String getRoomDisplayName(MXSession session) {
        if (!TextUtils.isEmpty(getRoomName())) {
            return getRoomName();
        }
        Room room = session.getDataHandler().getRoom(mRoomId, false);
        StringBuilder names = new StringBuilder();
        if (room != null) {
            for (RoomMember member : room.getActiveMembers()) {
                if (!TextUtils.equals(member.getUserId(), session.getMyUserId())) {
                    names.append(names.length() == 0 ? "" : ", ").append(room.getState().getMemberName(member.getUserId()));
                }
            }
        }
        return names.length() > 0 ? names.toString() : mRoomId;
    }

    /**
     * Sets the latest event and the state at that event.
     */
    public RoomSummary setLatestReceivedEvent(Event event, RoomState roomState) {
        mLatestReceivedEvent = event;
        mLatestRoomState = roomState;
        if (roomState != null && mMatrixId != null) {
            RoomMember member = roomState.getMember(mMatrixId);
            mIsInvited = member != null && TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_INVITE);
        }
        return this;
    }

    public void setLatestRoomState(RoomState roomState) {
        mLatestRoomState = roomState;
    }

    public boolean isInvited() {
        return mIsInvited;
    }

    public void setIsInvited(boolean isInvited) {
        mIsInvited = isInvited;
    }

    public String getInviterUserId() {
        return mInviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        mInviterUserId = inviterUserId;
    }

    public String getReadReceiptEventId() {
        return mReadReceiptEventId;
    }

    public void setReadReceiptEventId(String eventId) {
        mReadReceiptEventId = eventId;
    }

    public String getReadMarkerEventId() {
        return mReadMarkerEventId;
    }

    public void setReadMarkerEventId(String eventId) {
        mReadMarkerEventId = eventId;
    }

    public int getUnreadEventsCount() {
        return mUnreadEventsCount;
    }

    public void setUnreadEventsCount(int count) {
        mUnreadEventsCount = count;
    }

    public int getNotificationCount() {
        return mNotificationCount;
    }

    public void setNotificationCount(int count) {
        mNotificationCount = count;
    }

    public int getHighlightCount() {
        return mHighlightCount;
    }

    public void setHighlightCount(int count) {
        mHighlightCount = count;
    }

    public Set<String> getRoomTags() {
        return mRoomTags;
    }

    public void setRoomTags(Set<String> roomTags) {
        mRoomTags = roomTags == null ? new HashSet<>() : new HashSet<>(roomTags);
    }
}
