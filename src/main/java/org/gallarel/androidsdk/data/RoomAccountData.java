package org.gallarel.androidsdk.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gallarel.androidsdk.rest.model.Event;

/**
 * The account data the user keeps on a room: its tags (m.tag) and its read marker
 * (m.fully_read).
 */
public class RoomAccountData {
    // tag name -> order (null when the tag has none)
    private Map<String, Double> mTags = new HashMap<>();

    private String mReadMarkerEventId;

    /**
     * Applies an m.tag or m.fully_read event.
     */
    public void handleEvent(Event event) {
        JsonObject content = event.getContentAsJsonObject();
        if (content == null) {
            return;
        }
        if ("m.tag".equals(event.type)) {
            Map<String, Double> tags = new HashMap<>();
            if (content.has("tags") && content.get("tags").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : content.getAsJsonObject("tags").entrySet()) {
                    JsonElement order = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject().get("order") : null;
                    tags.put(entry.getKey(), (order != null && order.isJsonPrimitive()) ? order.getAsDouble() : null);
                }
            }
            mTags = tags;
        } else if ("m.fully_read".equals(event.type) && content.has("event_id")) {
            mReadMarkerEventId = content.get("event_id").getAsString();
        }
    }

    /**
     * @return the tag names, null when the room has no tag
     */
    public Set<String> getKeys() {
        return mTags.isEmpty() ? null : mTags.keySet();
    }

    public boolean hasTag(String tag) {
        return mTags.containsKey(tag);
    }

    public Double getTagOrder(String tag) {
        return mTags.get(tag);
    }

    public String getReadMarkerEventId() {
        return mReadMarkerEventId;
    }
}
