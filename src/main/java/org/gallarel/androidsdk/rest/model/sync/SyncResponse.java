package org.gallarel.androidsdk.rest.model.sync;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.rest.model.Event;

import java.util.List;
import java.util.Map;

/**
 * The answer of a sync (GET /sync): the rooms' new events and state, the user's data, the
 * presence, the to-device messages and the device list changes, and the token of the next sync.
 */
public class SyncResponse {
    @SerializedName("next_batch")
    public String nextBatch;

    @SerializedName("account_data")
    public EventsList accountData;

    public EventsList presence;

    @SerializedName("to_device")
    public EventsList toDevice;

    @SerializedName("device_lists")
    public DeviceLists deviceLists;

    @SerializedName("device_one_time_keys_count")
    public Map<String, Integer> deviceOneTimeKeysCount;

    public Rooms rooms;

    public static class EventsList {
        public List<Event> events;
    }

    public static class DeviceLists {
        public List<String> changed;
        public List<String> left;
    }

    public static class Rooms {
        public Map<String, RoomSync> join;
        public Map<String, InvitedRoomSync> invite;
        public Map<String, RoomSync> leave;
    }

    /**
     * What changed in a room.
     */
    public static class RoomSync {
        public EventsList state;
        public Timeline timeline;
        public EventsList ephemeral;
        @SerializedName("account_data")
        public EventsList accountData;
        @SerializedName("unread_notifications")
        public UnreadNotifications unreadNotifications;
        public JsonElement summary;
    }

    public static class Timeline {
        public List<Event> events;
        public boolean limited;
        @SerializedName("prev_batch")
        public String prevBatch;
    }

    public static class UnreadNotifications {
        @SerializedName("notification_count")
        public Integer notificationCount;
        @SerializedName("highlight_count")
        public Integer highlightCount;
    }

    /**
     * A room the user is invited to, and the state shown with the invitation.
     */
    public static class InvitedRoomSync {
        @SerializedName("invite_state")
        public EventsList inviteState;
    }
}
