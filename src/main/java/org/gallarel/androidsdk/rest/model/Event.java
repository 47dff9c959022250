package org.gallarel.androidsdk.rest.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.rest.model.message.MediaMessage;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.util.JsonUtils;

import java.util.ArrayList;

/**
 * A room event of the Matrix client-server API, with the local sending state of the events this
 * device sends.
 */
public class Event {

    public enum SentState {
        UNSENT,                 // the event has not been sent yet
        ENCRYPTING,             // the event is being encrypted
        SENDING,                // the event is being sent
        WAITING_RETRY,          // the event failed and waits for a new attempt
        SENT,                   // the event has been sent
        UNDELIVERABLE,          // the event could not be delivered
        FAILED_UNKNOWN_DEVICES  // the event was not sent because the room holds unknown devices
    }

    // event types
    public static final String EVENT_TYPE_PRESENCE = "m.presence";
    public static final String EVENT_TYPE_MESSAGE = "m.room.message";
    public static final String EVENT_TYPE_MESSAGE_ENCRYPTED = "m.room.encrypted";
    public static final String EVENT_TYPE_MESSAGE_ENCRYPTION = "m.room.encryption";
    public static final String EVENT_TYPE_FEEDBACK = "m.room.message.feedback";
    public static final String EVENT_TYPE_TYPING = "m.typing";
    public static final String EVENT_TYPE_REDACTION = "m.room.redaction";
    public static final String EVENT_TYPE_RECEIPT = "m.receipt";
    public static final String EVENT_TYPE_TAGS = "m.tag";
    public static final String EVENT_TYPE_STICKER = "m.sticker";

    // room state events
    public static final String EVENT_TYPE_STATE_ROOM_NAME = "m.room.name";
    public static final String EVENT_TYPE_STATE_ROOM_TOPIC = "m.room.topic";
    public static final String EVENT_TYPE_STATE_ROOM_AVATAR = "m.room.avatar";
    public static final String EVENT_TYPE_STATE_ROOM_MEMBER = "m.room.member";
    public static final String EVENT_TYPE_STATE_ROOM_THIRD_PARTY_INVITE = "m.room.third_party_invite";
    public static final String EVENT_TYPE_STATE_ROOM_CREATE = "m.room.create";
    public static final String EVENT_TYPE_STATE_ROOM_JOIN_RULES = "m.room.join_rules";
    public static final String EVENT_TYPE_STATE_ROOM_GUEST_ACCESS = "m.room.guest_access";
    public static final String EVENT_TYPE_STATE_ROOM_POWER_LEVELS = "m.room.power_levels";
    public static final String EVENT_TYPE_STATE_ROOM_ALIASES = "m.room.aliases";
    public static final String EVENT_TYPE_STATE_CANONICAL_ALIAS = "m.room.canonical_alias";
    public static final String EVENT_TYPE_STATE_HISTORY_VISIBILITY = "m.room.history_visibility";
    public static final String EVENT_TYPE_STATE_ROOM_ENCRYPTION = EVENT_TYPE_MESSAGE_ENCRYPTION;

    // call events
    public static final String EVENT_TYPE_CALL_INVITE = "m.call.invite";
    public static final String EVENT_TYPE_CALL_CANDIDATES = "m.call.candidates";
    public static final String EVENT_TYPE_CALL_ANSWER = "m.call.answer";
    public static final String EVENT_TYPE_CALL_HANGUP = "m.call.hangup";

    public String type;

    public JsonElement content;

    @SerializedName("event_id")
    public String eventId;

    @SerializedName("room_id")
    public String roomId;

    public String sender;

    // the sender in the older events formats
    @SerializedName("user_id")
    public String userId;

    @SerializedName("origin_server_ts")
    public long originServerTs;

    @SerializedName("state_key")
    public String stateKey;

    @SerializedName("prev_content")
    public JsonElement prev_content;

    public String redacts;

    // the position of the event in the room's history, given by the server
    public int depth;

    public long age;

    public UnsignedData unsigned;

    // the sender's name as the app shows it, kept with the events of a combined forward
    public String finSenderName;

    // the words of a search that the event holds, given with the search results
    public ArrayList<String> highlights;

    // the date header a list of search results shows above the event, never sent
    public transient String header;

    // local sending state, never sent to the server
    public transient SentState mSentState = SentState.SENT;

    // the error that stopped the sending
    public transient Exception unsentException = null;
    public transient MatrixError unsentMatrixError = null;

    public Event() {
    }

    /**
     * An event of this device, before it is sent, with a local id until the server gives it its own.
     */
    public Event(String type, JsonObject content, String sender, String roomId) {
        this.type = type;
        this.content = content;
        this.sender = sender;
        this.userId = sender;
        this.roomId = roomId;
        this.eventId = roomId + "-" + System.nanoTime();
        this.originServerTs = System.currentTimeMillis();
        this.age = Long.MAX_VALUE;
        this.mSentState = SentState.UNSENT;
    }

    /**
     * A message event of this device, before it is sent.
     */
    public Event(Message message, String sender, String roomId) {
        this(EVENT_TYPE_MESSAGE, JsonUtils.toJson(message), sender, roomId);
    }

    public String getType() {
        return type;
    }

    public JsonElement getContent() {
        return content;
    }

    /**
     * @return the content as a JSON object, or null when it is not one
     */
    public JsonObject getContentAsJsonObject() {
        JsonElement element = getContent();
        if (null != element && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return null;
    }

    /**
     * @return the content as an event content (membership, display name...)
     */
    public EventContent getEventContent() {
        return JsonUtils.toEventContent(getContentAsJsonObject());
    }

    public String getRedacts() {
        return redacts;
    }

    /**
     * @return the decrypted event: the event itself, since this SDK keeps events as they come
     */
    public Event getClearEvent() {
        return this;
    }

    /**
     * Gives an event that exists only on this device a local id.
     */
    public void createDummyEventId() {
        eventId = roomId + "-" + originServerTs;
    }

    /**
     * @return the content as it came over the wire (this SDK keeps events as they come, encrypted ones too)
     */
    public JsonElement getWireContent() {
        return content;
    }

    public void updateContent(JsonElement newContent) {
        content = newContent;
    }

    public JsonObject getPrevContentAsJsonObject() {
        if (null == prev_content && null != unsigned && null != unsigned.prev_content) {
            prev_content = unsigned.prev_content;
        }
        if (null != prev_content && prev_content.isJsonObject()) {
            return prev_content.getAsJsonObject();
        }
        return null;
    }

    /**
     * @return the previous content of a state event, or null
     */
    public EventContent getPrevContent() {
        return JsonUtils.toEventContent(getPrevContentAsJsonObject());
    }

    /**
     * @return the time of the event on its server, in ms
     */
    public long getOriginServerTs() {
        return originServerTs;
    }

    public long getAge() {
        if (null != unsigned && 0 != unsigned.age) {
            return unsigned.age;
        }
        return age;
    }

    /**
     * @return true if the content holds at least one field
     */
    public boolean hasContentFields() {
        JsonObject object = getContentAsJsonObject();
        return null != object && !object.entrySet().isEmpty();
    }

    public boolean isSending() {
        return mSentState == SentState.SENDING || mSentState == SentState.ENCRYPTING || mSentState == SentState.WAITING_RETRY;
    }

    public boolean isUnsent() {
        return mSentState == SentState.UNSENT;
    }

    public boolean isSent() {
        return mSentState == SentState.SENT;
    }

    public boolean isUndeliverable() {
        return mSentState == SentState.UNDELIVERABLE;
    }

    public boolean isUnknownDevice() {
        return mSentState == SentState.FAILED_UNKNOWN_DEVICES;
    }

    /**
     * @return true if the event failed and may be sent again
     */
    public boolean canBeResent() {
        return mSentState == SentState.UNDELIVERABLE || mSentState == SentState.FAILED_UNKNOWN_DEVICES;
    }

    /**
     * @return the media message of the content, or null when it is no media
     */
    private MediaMessage getMediaMessage() {
        if (!TextUtils.equals(type, EVENT_TYPE_MESSAGE)) {
            return null;
        }
        Message message = JsonUtils.toMessage(getContent());
        return message instanceof MediaMessage ? (MediaMessage) message : null;
    }

    /**
     * @return true while the media of the event (or its thumbnail) is being uploaded; the local
     * URL of a media is the id of its upload
     */
    public boolean isUploadingMedias(MXMediasCache mediasCache) {
        MediaMessage message = getMediaMessage();
        if (null == message || null == mediasCache) {
            return false;
        }
        return (message.isLocalContent() && null != mediasCache.getStatsForUploadId(message.getUrl()))
                || (message.isThumbnailLocalContent() && null != mediasCache.getStatsForUploadId(message.getThumbnailUrl()));
    }

    /**
     * @return true while the media of the event is being downloaded
     */
    public boolean isDownloadingMedias(MXMediasCache mediasCache) {
        MediaMessage message = getMediaMessage();
        if (null == message || null == mediasCache || message.isLocalContent()) {
            return false;
        }
        return -1 != mediasCache.getProgressValueForDownloadId(mediasCache.downloadIdFromUrl(message.getUrl()));
    }

    public boolean isEncrypted() {
        return TextUtils.equals(type, EVENT_TYPE_MESSAGE_ENCRYPTED);
    }

    /**
     * @return a copy, with the local sending state
     */
    public Event deepCopy() {
        Event copy = JsonUtils.getGson().fromJson(JsonUtils.getGson().toJson(this), Event.class);
        copy.mSentState = mSentState;
        copy.unsentException = unsentException;
        copy.unsentMatrixError = unsentMatrixError;
        return copy;
    }

    @Override
    public String toString() {
        return "Event{type='" + type + "', eventId='" + eventId + "', roomId='" + roomId + "', sender='" + sender
                + "', originServerTs=" + originServerTs + ", mSentState=" + mSentState + "}";
    }
}
