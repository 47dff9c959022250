package org.gallarel.androidsdk.data;

import com.google.gson.JsonObject;

/**
 * The content of a room's m.room.create event.
 */
public class RoomCreateContent {
    // the user who created the room
    public String creator;

    // the room was created as a direct (1:1) chat
    public boolean isDirect;

    RoomCreateContent(JsonObject content) {
        creator = getString(content, "creator");
        isDirect = getBoolean(content, "is_direct", false);
    }

    static String getString(JsonObject content, String key) {
        return (content != null && content.has(key) && content.get(key).isJsonPrimitive()) ? content.get(key).getAsString() : null;
    }

    static boolean getBoolean(JsonObject content, String key, boolean defaultValue) {
        return (content != null && content.has(key) && content.get(key).isJsonPrimitive()) ? content.get(key).getAsBoolean() : defaultValue;
    }
}
