/*
 * Holds a room's power levels and answers who may act. A user's level comes from the users map,
 * else users_default. It is compared with the level an event type needs, taken from the events
 * map, else events_default for messages or state_default for state events. deepCopy builds new
 * maps, so editing the copy's levels leaves the original untouched.
 */
package org.gallarel.androidsdk.rest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The content of a room's m.room.power_levels state event, with the room settings that this fork
 * keeps in it.
 */
public class PowerLevels {
    /**
     * These defaults stay when the JSON lacks the key, since Gson fills an object made by the
     * no-argument constructor.
     */
    public int ban = 50;
    public int kick = 50;
    public int invite = 50;
    public int redact = 50;

    public int events_default = 0;
    public Map<String, Integer> events = new HashMap<>();

    public int users_default = 0;
    public Map<String, Integer> users = new HashMap<>();

    public int state_default = 50;

    // the settings of groups and channels
    public boolean join_group_verify;
    public boolean hide_in_out_channel_notice;
    public boolean only_admin_can_at_all;
    public boolean share_to_WX;

    public PowerLevels deepCopy() {
        PowerLevels copy = new PowerLevels();
        copy.ban = ban;
        copy.kick = kick;
        copy.invite = invite;
        copy.redact = redact;
        copy.events_default = events_default;
        // A null map becomes an empty one in the copy.
        copy.events = new HashMap<>();
        if (events != null) {
            copy.events.putAll(events);
        }
        copy.users_default = users_default;
        copy.users = new HashMap<>();
        if (users != null) {
            copy.users.putAll(users);
        }
        copy.state_default = state_default;
        copy.join_group_verify = join_group_verify;
        copy.hide_in_out_channel_notice = hide_in_out_channel_notice;
        copy.only_admin_can_at_all = only_admin_can_at_all;
        copy.share_to_WX = share_to_WX;
        return copy;
    }

    public int getUserPowerLevel(String userId) {
        // With users {"@a:x": 100} and users_default 0, @a:x gets 100, and any other or null id
        // gets 0.
        if (userId == null || users == null) {
            return users_default;
        }
        Integer powerLevel = users.get(userId);
        return powerLevel != null ? powerLevel : users_default;
    }

    public void setUserPowerLevel(String userId, int powerLevel) {
        if (userId == null) {
            return;
        }
        if (users == null) {
            users = new HashMap<>();
        }
        users.put(userId, powerLevel);
    }

    /**
     * @return true when the user may send m.room.message events
     */
    public boolean maySendMessage(String userId) {
        // With no m.room.message entry and events_default 0, every user may send; an entry of 50
        // needs level 50.
        return getUserPowerLevel(userId) >= minimumPowerLevelForSendingEventAsMessage(Event.EVENT_TYPE_MESSAGE);
    }

    public int minimumPowerLevelForSendingEventAsMessage(String eventType) {
        Integer powerLevel = events == null || eventType == null ? null : events.get(eventType);
        return powerLevel != null ? powerLevel : events_default;
    }

    public int minimumPowerLevelForSendingEventAsStateEvent(String eventType) {
        // Same lookup as above, but a missing entry falls back to state_default, which is 50
        // unless set.
        Integer powerLevel = events == null || eventType == null ? null : events.get(eventType);
        return powerLevel != null ? powerLevel : state_default;
    }
}
