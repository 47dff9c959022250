/*
 * Builds the display text of one event for a given room state. getTextualDisplay first asks the
 * app's registered Injection.EventDisplay and keeps its text unless it is empty. Otherwise it
 * falls back to textOf, which picks a fixed phrase by event type and fills in member names from
 * the room state. Any exception in the fallback is logged and becomes an empty result, so callers
 * never get null.
 */
package org.gallarel.androidsdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.RoomMember;

/**
 * The text of an event, as a timeline line or a room's latest message shows it. The app's own
 * text (Injection.EventDisplay) comes first.
 */
public class EventDisplay {
    private final Context mContext;
    private final Event mEvent;
    /**
     * May be null; names then fall back to raw user ids.
     */
    private final RoomState mRoomState;

    public EventDisplay(Context context, Event event, RoomState roomState) {
        mContext = context;
        mEvent = event;
        mRoomState = roomState;
    }

    /**
     * @return the text of the event, empty when it has none
     */
    public CharSequence getTextualDisplay() {
        if (mEvent == null) {
            return "";
        }
        Injection.EventDisplay appDisplay = Injection.get(Injection.EventDisplay.class);
        if (appDisplay != null) {
            CharSequence text = appDisplay.getTextualDisplay(mContext, mEvent, mRoomState);
            // An empty answer from the app counts as none, so the SDK's own text is used.
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        String text = null;
        // Parsing odd content may throw; the exception is logged and the text stays null, which
        // becomes an empty string below.
        try {
            text = textOf(mEvent);
        } catch (Exception e) {
            Log.e("EventDisplay", "getTextualDisplay failed " + e.getMessage(), e);
        }
        return text == null ? "" : text;
    }

    private String senderName() {
        // A null sender falls back to userId. When present, the room state turns the id into a
        // display name.
        String sender = mEvent.sender != null ? mEvent.sender : mEvent.userId;
        return mRoomState != null ? mRoomState.getMemberName(sender) : sender;
    }

    private static String stringOf(JsonObject object, String key) {
        // Gives null for a null object, a missing key, or a non-primitive value such as an object
        // or array, so callers need only a null check.
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    private String textOf(Event event) {
        JsonObject content = event.getContentAsJsonObject();
        String type = event.type;
        // Messages and stickers show their body as it is. A type not listed below gives null,
        // which the caller turns into empty text.
        if (Event.EVENT_TYPE_MESSAGE.equals(type) || Event.EVENT_TYPE_STICKER.equals(type)) {
            return stringOf(content, "body");
        } else if (Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(type)) {
            return "[加密消息]";
        } else if (Event.EVENT_TYPE_MESSAGE_ENCRYPTION.equals(type)) {
            return senderName() + " 开启了端到端加密";
        } else if (Event.EVENT_TYPE_REDACTION.equals(type)) {
            return senderName() + " 撤回了一条消息";
        } else if (Event.EVENT_TYPE_CALL_INVITE.equals(type)) {
            return senderName() + " 发起了通话";
        } else if (Event.EVENT_TYPE_CALL_ANSWER.equals(type)) {
            return senderName() + " 接听了通话";
        } else if (Event.EVENT_TYPE_CALL_HANGUP.equals(type)) {
            return senderName() + " 结束了通话";
        } else if (Event.EVENT_TYPE_STATE_ROOM_NAME.equals(type)) {
            String name = stringOf(content, "name");
            // A missing or empty room name gives no text at all.
            return TextUtils.isEmpty(name) ? null : senderName() + " 修改群名为 " + name;
        } else if (Event.EVENT_TYPE_STATE_ROOM_TOPIC.equals(type)) {
            String topic = stringOf(content, "topic");
            // A topic that begins with a brace is read as JSON and its inner topic field is used.
            // If that JSON cannot be read, toClass gives null, so no text follows.
            if (topic != null && topic.startsWith("{")) {
                // the app keeps the notice in the topic's JSON ("topic"), beside the group's properties
                topic = stringOf(JsonUtils.toClass(topic, JsonObject.class), "topic");
            }
            return TextUtils.isEmpty(topic) ? null : senderName() + " 修改群公告为 " + topic;
        } else if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(type)) {
            return memberText(event, content);
        } else if (Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS.equals(type)) {
            // the first power levels come with the room
            return null == event.getPrevContentAsJsonObject() ? null : senderName() + " 修改了群权限";
        }
        return null;
    }

    /**
     * The text of a membership change; null when only the profile changed.
     */
    private String memberText(Event event, JsonObject content) {
        // The content is read as a RoomMember; a null result or a missing membership gives no
        // text.
        RoomMember member = JsonUtils.toClass(content, RoomMember.class);
        if (member == null || member.membership == null) {
            return null;
        }
        JsonObject prevContent = event.getPrevContentAsJsonObject();
        String prevMembership = stringOf(prevContent, "membership");
        // The target's name comes first from the content's displayname, then from the room state's
        // name for the state key, and last from the raw state key.
        String target = !TextUtils.isEmpty(member.displayname) ? member.displayname
                : (mRoomState != null ? mRoomState.getMemberName(event.stateKey) : event.stateKey);
        String sender = senderName();
        // Whether the member acted on themselves decides the leave wording: a self phrase, or a
        // phrase in which the sender acts on the target.
        boolean isSelf = TextUtils.equals(event.stateKey, event.sender);
        switch (member.membership) {
            case RoomMember.MEMBERSHIP_JOIN:
                // A join whose previous membership was also join is taken as a profile update and
                // gives null.
                return RoomMember.MEMBERSHIP_JOIN.equals(prevMembership) ? null : target + " 加入了群聊";
            case RoomMember.MEMBERSHIP_INVITE:
                return sender + " 邀请 " + target + " 加入了群聊";
            case RoomMember.MEMBERSHIP_LEAVE:
                // A leave is told apart by the previous membership. After an invite it is a
                // refusal (self) or a withdrawn invite; after a ban it is a lifted ban; otherwise
                // it is a departure (self) or a removal by the sender.
                if (RoomMember.MEMBERSHIP_INVITE.equals(prevMembership)) {
                    return isSelf ? target + " 拒绝了邀请" : sender + " 撤回了对 " + target + " 的邀请";
                }
                if (RoomMember.MEMBERSHIP_BAN.equals(prevMembership)) {
                    return sender + " 解除了对 " + target + " 的禁止";
                }
                return isSelf ? target + " 退出了群聊" : sender + " 将 " + target + " 移出了群聊";
            case RoomMember.MEMBERSHIP_BAN:
                return sender + " 禁止 " + target + " 加入群聊";
            // Any other membership value gives null.
            default:
                return null;
        }
    }
}
