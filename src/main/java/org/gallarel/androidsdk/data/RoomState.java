package org.gallarel.androidsdk.data;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.PowerLevels;
import org.gallarel.androidsdk.rest.model.RoomMember;
import org.gallarel.androidsdk.util.JsonUtils;

/**
 * The state of a room at one point of its timeline: members, name, topic, power levels and the
 * flags of its m.room.create content.
 */
public class RoomState {
    public static final String HISTORY_VISIBILITY_SHARED = "shared";
    public static final String HISTORY_VISIBILITY_INVITED = "invited";
    public static final String HISTORY_VISIBILITY_JOINED = "joined";
    public static final String HISTORY_VISIBILITY_WORLD_READABLE = "world_readable";

    public String roomId;

    // the token to paginate back from this state
    public String token;

    public String name;

    public String topic;

    public String avatarUrl;

    public String historyVisibility;

    // who may join (m.room.join_rules): "public" or "invite"
    public String join_rule;

    // the aliases of the room (m.room.aliases)
    public List<String> aliases;

    // the encryption algorithm (m.room.encryption), null when the room is not encrypted
    public String algorithm;

    // the m.room.create content and its flags
    public RoomCreateContent mRoomCreateContent;
    public boolean is_direct;
    public boolean is_secret;
    public boolean enable_forward = true;
    public boolean enable_favorite = true;
    public boolean enable_snapshot = true;
    public boolean enable_watermark;
    public boolean federate;
    public boolean isChannel;
    public boolean is_dispatch_room;
    public boolean formDispatch;

    // set by m.room.archive
    public boolean archive;

    private PowerLevels mPowerLevels;

    // the members by user id
    private final Map<String, RoomMember> mMembers = new HashMap<>();

    // the other state events by type and state key
    private final Map<String, Map<String, Event>> mStateEvents = new HashMap<>();

    public String getRoomId() {
        return roomId;
    }

    public PowerLevels getPowerLevels() {
        return mPowerLevels;
    }

    public void setPowerLevels(PowerLevels powerLevels) {
        mPowerLevels = powerLevels;
    }

    public boolean isEncrypted() {
        return algorithm != null;
    }

    /**
     * @return the members of the room, whatever their membership
     */
    public Collection<RoomMember> getMembers() {
        synchronized (mMembers) {
            return new ArrayList<>(mMembers.values());
        }
    }

    /**
     * @return the members who have joined or are invited
     */
    public List<RoomMember> getActiveMembers() {
        List<RoomMember> members = new ArrayList<>();
        for (RoomMember member : getMembers()) {
            if (TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN) || TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_INVITE)) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * @return the members who have joined
     */
    public List<RoomMember> getJoinedMembers() {
        List<RoomMember> members = new ArrayList<>();
        for (RoomMember member : getMembers()) {
            if (TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN)) {
                members.add(member);
            }
        }
        return members;
    }

    public RoomMember getMember(String userId) {
        synchronized (mMembers) {
            return mMembers.get(userId);
        }
    }

    /**
     * @return the display name of a member, or the user id when it has none
     */
    public String getMemberName(String userId) {
        RoomMember member = getMember(userId);
        if (member != null && !TextUtils.isEmpty(member.displayname)) {
            return member.displayname;
        }
        return userId;
    }

    /**
     * @return the state event of that type and state key, or null
     */
    public Event getStateEvent(String type, String stateKey) {
        synchronized (mStateEvents) {
            Map<String, Event> events = mStateEvents.get(type);
            return events == null ? null : events.get(stateKey == null ? "" : stateKey);
        }
    }

    /**
     * @return every state event held, members included
     */
    public List<Event> getStateEvents() {
        List<Event> events = new ArrayList<>();
        synchronized (mStateEvents) {
            for (Map<String, Event> byKey : mStateEvents.values()) {
                events.addAll(byKey.values());
            }
        }
        return events;
    }

    /**
     * Applies a state event.
     *
     * @return false when the event is no state event
     */
    public boolean applyState(Event event) {
        if (event == null || event.stateKey == null || event.type == null) {
            return false;
        }
        synchronized (mStateEvents) {
            Map<String, Event> byKey = mStateEvents.get(event.type);
            if (byKey == null) {
                byKey = new HashMap<>();
                mStateEvents.put(event.type, byKey);
            }
            byKey.put(event.stateKey, event);
        }

        JsonObject content = event.getContentAsJsonObject();
        switch (event.type) {
            case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                RoomMember member = JsonUtils.toClass(content, RoomMember.class);
                if (member != null) {
                    member.setUserId(event.stateKey);
                    synchronized (mMembers) {
                        mMembers.put(event.stateKey, member);
                    }
                }
                break;
            case "m.room.name":
                name = RoomCreateContent.getString(content, "name");
                break;
            case "m.room.topic":
                topic = RoomCreateContent.getString(content, "topic");
                break;
            case "m.room.avatar":
                avatarUrl = RoomCreateContent.getString(content, "url");
                break;
            case "m.room.history_visibility":
                historyVisibility = RoomCreateContent.getString(content, "history_visibility");
                break;
            case Event.EVENT_TYPE_STATE_ROOM_JOIN_RULES:
                join_rule = RoomCreateContent.getString(content, "join_rule");
                break;
            case Event.EVENT_TYPE_STATE_ROOM_ALIASES:
                Aliases list = JsonUtils.toClass(content, Aliases.class);
                aliases = list == null ? null : list.aliases;
                break;
            case "m.room.encryption":
                algorithm = RoomCreateContent.getString(content, "algorithm");
                break;
            case "m.room.power_levels":
                mPowerLevels = JsonUtils.toClass(content, PowerLevels.class);
                break;
            case "m.room.archive":
                archive = RoomCreateContent.getBoolean(content, "archive", true);
                break;
            case "m.room.create":
                mRoomCreateContent = new RoomCreateContent(content);
                is_direct = mRoomCreateContent.isDirect;
                is_secret = RoomCreateContent.getBoolean(content, "is_secret", false);
                enable_forward = RoomCreateContent.getBoolean(content, "enable_forward", true);
                enable_favorite = RoomCreateContent.getBoolean(content, "enable_favorite", true);
                enable_snapshot = RoomCreateContent.getBoolean(content, "enable_snapshot", true);
                enable_watermark = RoomCreateContent.getBoolean(content, "enable_watermark", false);
                federate = RoomCreateContent.getBoolean(content, "m.federate", false);
                isChannel = RoomCreateContent.getBoolean(content, "is_channel", false);
                is_dispatch_room = RoomCreateContent.getBoolean(content, "is_dispatch_room", false);
                formDispatch = RoomCreateContent.getBoolean(content, "formDispatch", false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The content of m.room.aliases.
     */
    private static class Aliases {
        List<String> aliases;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * @return true when anyone may join the room
     */
    public boolean isPublic() {
        return "public".equals(join_rule);
    }

    /**
     * @return a copy that later state events do not change
     */
    public RoomState deepCopy() {
        RoomState copy = new RoomState();
        copy.roomId = roomId;
        copy.token = token;
        for (Event event : getStateEvents()) {
            copy.applyState(event);
        }
        return copy;
    }
}
