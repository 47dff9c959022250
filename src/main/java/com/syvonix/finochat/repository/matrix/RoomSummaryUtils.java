/*
 * Derives what the room list shows from a session's store. loadRoomSummaries groups and orders the
 * summaries, and the isDirectRoom overloads decide one-to-one chats. displayLatestMessage feeds a
 * row's time, status icon and preview text to a DisplayLatestMessageCallback. When the live Room
 * is missing, lookups fall back to its stored RoomSummary and that summary's latest room state.
 * Every method is static and keeps no state; each reads the store at the moment it is called.
 */
package com.syvonix.finochat.repository.matrix;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.finochat.components.text.DateFormatKt;
import com.syvonix.finochat.components.utils.gson.GsonKt;
import com.syvonix.finochat.sdkcommon.R;
import com.syvonix.finochat.utils.Log;

import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.data.RoomSummary;
import org.gallarel.androidsdk.data.store.IMXStore;
import org.gallarel.androidsdk.db.MXLatestChatMessageCache;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.RoomMember;
import org.gallarel.androidsdk.util.EventDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomSummaryUtils {

    private static final String LOG_TAG = RoomSummaryUtils.class.getSimpleName();

    /**
     * The account-data tag that puts a room among the favourites, unless the room is an invite.
     */
    private static final String TAG_FAVOURITE = "m.favourite";

    /**
     * displayLatestMessage calls displayTime, then displaySendStatus, then displayMessage once, on
     * every path.
     */
    public interface DisplayLatestMessageCallback {
        void displayTime(String time);

        void displaySendStatus(boolean display, int resId);

        void displayMessage(CharSequence content);
    }

    /**
     * Splits the stored summaries into invites, favourites and the rest, each newest first.
     * Rooms tagged "delete" and rooms the store no longer holds are left out.
     */
    public static RoomSummaries loadRoomSummaries(MXSession session) {
        // Without a data handler or store, the result is an empty instance rather than a failure.
        IMXStore store = session.getDataHandler() == null ? null : session.getDataHandler().getStore();
        if (store == null) {
            return RoomSummaries.Companion.getEmptyInstance();
        }
        List<RoomSummary> invites = new ArrayList<>();
        List<RoomSummary> favourites = new ArrayList<>();
        List<RoomSummary> commons = new ArrayList<>();
        for (RoomSummary summary : store.getSummaries()) {
            Room room = store.getRoom(summary.getRoomId());
            // A room that is still being left is dropped as well, so its row goes at once.
            if (room == null || room.isLeaving() || RoomUtils.isRoomDeleted(room)) {
                continue;
            }
            // The branches are checked in this order, so an invited room counts as an invite even
            // when it carries the favourite tag.
            if (room.isInvited()) {
                invites.add(summary);
            } else if (room.getAccountData() != null && room.getAccountData().hasTag(TAG_FAVOURITE)) {
                favourites.add(summary);
            } else {
                commons.add(summary);
            }
        }
        // Each group is sorted on its own, so invites stay ahead of favourites and favourites
        // ahead of the rest, whatever their times.
        RoomSummaryComparator comparator = new RoomSummaryComparator();
        Collections.sort(invites, comparator);
        Collections.sort(favourites, comparator);
        Collections.sort(commons, comparator);
        return new RoomSummaries(invites, favourites, commons);
    }

    public static boolean isDirectRoom(Room room, RoomSummary summary) {
        // The live room's state decides when the room is known. Only without it does the summary's
        // latest room state count, and with neither the room is not direct.
        if (room != null) {
            return room.getState().is_direct;
        }
        return summary != null && summary.getLatestRoomState() != null && summary.getLatestRoomState().is_direct;
    }

    public static boolean isDirectRoom(MXDataHandler dataHandler, String roomId) {
        if (dataHandler == null || roomId == null) {
            return false;
        }
        IMXStore store = dataHandler.getStore();
        // The store may lack the Room yet still hold its summary, so both are passed.
        return isDirectRoom(store == null ? null : store.getRoom(roomId), getRoomSummary(dataHandler, roomId));
    }

    public static boolean isDirectRoom(MXSession session, String roomId) {
        return isDirectRoom(session == null ? null : session.getDataHandler(), roomId);
    }

    /**
     * @return the other member of a direct room; null for groups
     */
    public static String getOppositeFriendUserId(Room room, String myUserId) {
        // A null summary is passed, so a room whose own state is not direct gives null.
        if (room == null || !isDirectRoom(room, null)) {
            return null;
        }
        return RoomUtils.getDirectChatUserId(room.getState(), myUserId);
    }

    /**
     * Reads the QQ fields of a topic; a plain-text or broken topic gives empty ones.
     */
    public static Topic getTopic(String topic) {
        // A null or empty topic gets an empty Topic without any parse.
        if (TextUtils.isEmpty(topic)) {
            return new Topic();
        }
        try {
            Topic result = GsonKt.getGson().fromJson(topic, Topic.class);
            // Gson returns null for the JSON literal null, and that case gets an empty Topic too.
            return result == null ? new Topic() : result;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTopic", e);
            return new Topic();
        }
    }

    /**
     * @return up to max joined members, for drawing a composite avatar
     */
    public static List<RoomMember> getRoomMembersForBuildAvatar(Room room, int max) {
        if (room == null) {
            return new ArrayList<>();
        }
        List<RoomMember> members = room.getJoinedMembers();
        // The sublist is copied, so the result is independent of the member list. With max 4 and 2
        // joined members, both members are returned.
        return new ArrayList<>(members.subList(0, Math.min(max, members.size())));
    }

    public static RoomSummary getRoomSummary(MXDataHandler dataHandler, String roomId) {
        if (dataHandler == null || dataHandler.getStore() == null || roomId == null) {
            return null;
        }
        return dataHandler.getStore().getSummary(roomId);
    }

    public static void resetUnreadCount(Context context, RoomSummary summary) {
        if (summary == null) {
            return;
        }
        // Only the in-memory summary changes; nothing here writes it back to the store.
        summary.setUnreadEventsCount(0);
        summary.setNotificationCount(0);
        summary.setHighlightCount(0);
    }

    /**
     * @return the first summary after the visible ones with unread events, wrapping round to the
     * top; -1 when no other summary has any
     */
    public static int getPositionOfNextChatWithUnreadMessages(MXDataHandler dataHandler, List<RoomSummary> summaries, int firstVisiblePosition, int lastVisiblePosition) {
        int size = summaries.size();
        for (int i = 0; i < size; i++) {
            // Scanning starts just below the visible rows and wraps. With 10 summaries and rows 3
            // to 5 visible, it checks 6, 7, 8, 9, 0, 1, 2. An empty list gives -1.
            int position = (lastVisiblePosition + 1 + i) % size;
            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                continue;
            }
            // The store's summary is preferred, since the list entry may hold an older count; the
            // entry is used only when the store has none.
            RoomSummary summary = getRoomSummary(dataHandler, summaries.get(position).getRoomId());
            if (summary == null) {
                summary = summaries.get(position);
            }
            if (summary.getUnreadEventsCount() > 0) {
                return position;
            }
        }
        return -1;
    }

    /**
     * @return the member event that invited the user, or the latest event when the state holds none
     */
    public static Event getInvitedRoomInviteEvent(MXSession session, Room room, RoomSummary summary) {
        // When the room is null or holds no member event for the user, summary must not be null.
        Event event = room == null ? null : room.getState().getStateEvent(Event.EVENT_TYPE_STATE_ROOM_MEMBER, session.getMyUserId());
        return event != null ? event : summary.getLatestReceivedEvent();
    }

    public static String getFormattedTimestamp(Context context, Event event) {
        if (event == null) {
            // A null result here reaches displayTime unchanged.
            return null;
        }
        return DateFormatKt.summaryTsToString(context, event.originServerTs);
    }

    /**
     * Shows the time, send status and text of the summary's latest event. A draft replaces the
     * text, and a muted room with unread events shows their count first.
     */
    public static void displayLatestMessage(Context context, MXSession session, Room room, RoomSummary summary, boolean isNoDisturbed, DisplayLatestMessageCallback callback) {
        Event event = summary == null ? null : summary.getLatestReceivedEvent();
        callback.displayTime(getFormattedTimestamp(context, event));
        // The error icon shows only for an event that failed to deliver or is still unsent.
        callback.displaySendStatus(event != null && (event.isUndeliverable() || event.isUnsent()), R.drawable.fc_ic_upload_error);

        // The room id comes from the summary first, else from the room, so a draft is found with
        // either one alone.
        String roomId = summary != null ? summary.getRoomId() : (room != null ? room.getRoomId() : null);
        MXLatestChatMessageCache cache = session.getLatestChatMessageCache();
        String draft = roomId == null || cache == null ? null : cache.getLatestText(context, roomId);
        // A draft wins over both the latest event and the unread count.
        if (!TextUtils.isEmpty(draft)) {
            callback.displayMessage("[草稿]" + draft);
            return;
        }
        if (event == null) {
            callback.displayMessage("");
            return;
        }
        // summary cannot be null here, because event came from it; without a Room, its latest room
        // state is used.
        RoomState roomState = room != null ? room.getState() : summary.getLatestRoomState();
        CharSequence text = new EventDisplay(context, event, roomState).getTextualDisplay();
        // In a group, another member's message is shown as "name: text". The user's own messages
        // and direct rooms get no name.
        if (Event.EVENT_TYPE_MESSAGE.equals(event.type) && !isDirectRoom(room, summary)
                && !TextUtils.equals(event.sender, session.getMyUserId()) && roomState != null) {
            text = roomState.getMemberName(event.sender) + ": " + text;
        }
        int unread = summary.getUnreadEventsCount();
        // The count goes in front of any sender name: muted with 3 unread gives "[3条]name: text".
        if (isNoDisturbed && unread > 0) {
            text = "[" + unread + "条]" + text;
        }
        callback.displayMessage(text);
    }
}
