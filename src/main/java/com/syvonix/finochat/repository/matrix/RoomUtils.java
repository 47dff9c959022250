/*
 * Works out what a room shows and how it is marked, from its state, account data, store and topic.
 * getRoomDisplayName picks the title in a fixed order: a set name in scene 2, the other member of
 * a direct room, the set name, the joined members, then a fallback. getDirectChatUserId and
 * getUserDisplayName feed that choice. Tags are read from and written to the room's account data,
 * where the "delete" tag marks a deleted room. The topic helpers parse the topic through
 * RoomTopicKt, change one property and return the new topic text, which the caller must set;
 * nothing is sent here.
 */
package com.syvonix.finochat.repository.matrix;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.finochat.sdkcommon.R;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomAccountData;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.PowerLevels;
import org.gallarel.androidsdk.rest.model.RoomMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoomUtils {

    /**
     * A user counts as admin at this power level or above.
     */
    private static final int ADMIN_POWER_LEVEL = 100;

    /**
     * Account-data tag that marks a room as deleted; updateRoomTag never takes it as the tag to
     * replace, so it outlives tag changes.
     */
    private static final String TAG_DELETE = "delete";

    public static String getRoomDisplayName(Context context, MXSession session, Room room) {
        // Scene 1 is the default, so a direct room is named after its other member even when it
        // has a name.
        return getRoomDisplayName(context, session, room, 1);
    }

    /**
     * Scene 1 names a direct room after the other member; scene 2 keeps a name set on the room.
     * Without a name, a group is named after its joined members.
     */
    public static String getRoomDisplayName(Context context, MXSession session, Room room, int scene) {
        // A null room has the empty string as its name.
        if (room == null) {
            return "";
        }
        RoomState state = room.getState();
        if (scene == 2 && !TextUtils.isEmpty(state.name)) {
            return state.name;
        }
        // Without a session myUserId is null, and every member then counts as another user.
        String myUserId = session == null ? null : session.getMyUserId();
        if (state.is_direct) {
            String userId = getDirectChatUserId(state, myUserId);
            // A direct room with no other member falls through to the name and joined-member
            // rules.
            if (userId != null) {
                return getUserDisplayName(userId, state);
            }
        }
        if (!TextUtils.isEmpty(state.name)) {
            return state.name;
        }
        List<String> names = new ArrayList<>();
        // Example: joined members me, Ann and Bob with no room name give "Ann、Bob"; members who
        // are not joined are left out.
        for (RoomMember member : state.getJoinedMembers()) {
            if (!TextUtils.equals(member.getUserId(), myUserId)) {
                names.add(getUserDisplayName(member.getUserId(), state));
            }
        }
        if (!names.isEmpty()) {
            return TextUtils.join("、", names);
        }
        // With nobody else joined, the result is the room id when there is no context, else the
        // generic group string.
        return context == null ? room.getRoomId() : context.getString(R.string.fc_group);
    }

    /**
     * @return the other member of a direct room, joined or not; null outside direct rooms
     */
    public static String getDirectChatUserId(RoomState roomState, String myUserId) {
        if (roomState == null || !roomState.is_direct) {
            return null;
        }
        String userId = null;
        // Keeps the last non-self member seen, but stops at the first joined one, so a joined
        // member wins over one who left or was invited.
        for (RoomMember member : roomState.getMembers()) {
            if (!TextUtils.equals(member.getUserId(), myUserId)) {
                userId = member.getUserId();
                if (RoomMember.MEMBERSHIP_JOIN.equals(member.membership)) {
                    break;
                }
            }
        }
        return userId;
    }

    public static String getUserDisplayName(String userId, RoomState roomState) {
        if (userId == null) {
            return null;
        }
        // roomState must not be null once userId is set.
        return roomState.getMemberName(userId);
    }

    public static boolean isAdmin(String userId, Room room) {
        // room must not be null; a null userId or missing power levels gives false.
        PowerLevels powerLevels = room.getState().getPowerLevels();
        return userId != null && powerLevels != null && powerLevels.getUserPowerLevel(userId) >= ADMIN_POWER_LEVEL;
    }

    /**
     * Replaces the room's current tag by newTag; a null newTag only removes it.
     */
    public static void updateRoomTag(MXSession session, Room room, String newTag, ApiCallback<Void> callback) {
        String oldTag = null;
        RoomAccountData accountData = room.getAccountData();
        Collection<String> keys = accountData == null ? null : accountData.getKeys();
        if (keys != null) {
            for (String key : keys) {
                // The first key other than "delete", in the order getKeys gives, is taken as the
                // current tag.
                if (!TAG_DELETE.equals(key)) {
                    oldTag = key;
                    break;
                }
            }
        }
        // A new tag gets order 0.0; with a null newTag the order is null as well.
        room.replaceTag(oldTag, newTag, newTag != null ? 0.0 : null, callback);
    }

    public static void removeRoomTag(Room room, String tag) {
        // Fire-and-forget: no callback, so failures go unreported.
        room.replaceTag(tag, null, null, null);
    }

    public static boolean isRoomDeleted(Room room) {
        RoomAccountData accountData = room.getAccountData();
        return accountData != null && accountData.hasTag(TAG_DELETE);
    }

    /**
     * @return true while the store holds no message of the room yet
     */
    public static boolean isFirstLoadMessage(Room room) {
        // A room without a store counts as having no messages yet.
        Collection<Event> events = room.getStore() == null ? null : room.getStore().getRoomMessages(room.getRoomId());
        return events == null || events.isEmpty();
    }

    public static Event getLatestTopicEvent(Room room) {
        // The topic is the state event with the empty state key.
        return room.getState().getStateEvent(Event.EVENT_TYPE_STATE_ROOM_TOPIC, "");
    }

    /**
     * @return the notice text of the topic, without the room settings kept beside it
     */
    public static String getRoomTopic(Room room) {
        return RoomTopicKt.getRoomTopicProperty(room).getTopic();
    }

    public static String getRoomTopicToSet(Room room, String notice) {
        RoomTopic roomTopic = RoomTopicKt.getRoomTopicProperty(room);
        roomTopic.setTopic(notice);
        return roomTopic.toString();
    }

    public static boolean isWatermark(Room room) {
        // A missing flag reads as false.
        return Boolean.TRUE.equals(RoomTopicKt.getRoomTopicProperty(room).isWaterMark());
    }

    public static String setTopicWaterMark(Room room, boolean isWaterMark) {
        RoomTopic roomTopic = RoomTopicKt.getRoomTopicProperty(room);
        roomTopic.setWaterMark(isWaterMark);
        return roomTopic.toString();
    }

    public static boolean isSendEnterRoom(Room room) {
        return Boolean.TRUE.equals(RoomTopicKt.getRoomTopicProperty(room).isSendEnterRoom());
    }

    public static <T> String updateGroupPropertyInTopic(Room room, T property) {
        RoomTopic roomTopic = RoomTopicKt.getRoomTopicProperty(room);
        roomTopic.set(RoomTopic.JSON_KEY_GROUP_PROPERTY, property);
        // The property is stored under the group-property key of the topic JSON; the returned text
        // still has to be set as the room's topic.
        return roomTopic.toString();
    }
}
