/*
 * Applies each sync response to the store, the rooms and their summaries, then tells the
 * registered listeners what changed. onSyncResponse is the entry point: it handles global account
 * data first, then joined, invited and left rooms, then presence and to-device events, and only
 * then saves the next-batch token and commits. A null fromToken marks an initial sync, during
 * which most room and account-data notifications are held back. Rooms are looked up or created in
 * the store under the store's own lock. Listeners are always called on a copy of the list, and
 * clear() stops all further sync handling.
 */
package org.gallarel.androidsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gallarel.androidsdk.crypto.MXCrypto;
import org.gallarel.androidsdk.data.DataRetriever;
import org.gallarel.androidsdk.data.MyUser;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.data.RoomSummary;
import org.gallarel.androidsdk.data.store.IMXStore;
import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.listeners.IMXEventListener;
import org.gallarel.androidsdk.rest.client.ProfileRestClient;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.ReceiptData;
import org.gallarel.androidsdk.rest.model.RoomMember;
import org.gallarel.androidsdk.rest.model.User;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.sync.InvitedRoomSync;
import org.gallarel.androidsdk.rest.model.sync.RoomSync;
import org.gallarel.androidsdk.rest.model.sync.SyncResponse;
import org.gallarel.androidsdk.ssl.UnrecognizedCertificateException;
import org.gallarel.androidsdk.util.BingRulesManager;
import org.gallarel.androidsdk.util.Log;

/**
 * Applies what the sync brings to the store and the rooms, and tells the listeners.
 */
public class MXDataHandler {
    private static final String LOG_TAG = MXDataHandler.class.getSimpleName();

    /**
     * Told of the sync errors that need the app (an invalid token, a kick by another device,
     * an unknown certificate).
     */
    public interface RequestNetworkErrorListener {
        void onConfigurationError(String matrixErrorCode);

        void onSSLCertificateError(UnrecognizedCertificateException exception);
    }

    /**
     * Every room, summary, user, event and receipt goes through this store, and it also serves as
     * the lock for getRoom and checkRoom.
     */
    private final IMXStore mStore;

    private final Credentials mCredentials;

    /**
     * Guarded by its own monitor; callbacks never iterate it directly but go through the copy
     * returned by getListeners.
     */
    private final List<IMXEventListener> mEventListeners = new ArrayList<>();

    private final DataRetriever mDataRetriever = new DataRetriever();

    /**
     * This and the next fields are set through setters after construction and stay null until
     * then.
     */
    private ProfileRestClient mProfileRestClient;

    private BingRulesManager mBingRulesManager;

    private MXCrypto mCrypto;

    private MXMediasCache mMediasCache;

    /**
     * Built lazily by getMyUser; storeUserFromMember patches it only once it exists.
     */
    private MyUser mMyUser;

    private RequestNetworkErrorListener mRequestNetworkErrorListener;

    /**
     * Set by the first sync response this handler applies and never reset; volatile so other
     * threads calling isInitialSyncComplete see the write.
     */
    private volatile boolean mInitialSyncComplete = false;

    /**
     * Cleared by clear(); onSyncResponse returns at once while this is false.
     */
    private boolean mIsAlive = true;

    // the global account data, by type
    private final Map<String, Event> mAccountData = new HashMap<>();

    // m.direct: user id -> room ids
    private Map<String, List<String>> mDirectChatRoomIds = new HashMap<>();

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public MXDataHandler(IMXStore store, Credentials credentials) {
        mStore = store;
        mCredentials = credentials;
        // The handler registers itself with the store before any room or user is read through it.
        mStore.setDataHandler(this);
        mStore.addMXStoreListener(new IMXStore.IMXStoreListener() {
            @Override
            public void onStoreReady(String accountId) {
                // Store-ready news is reposted to the main thread; the listener copy is taken when
                // the runnable runs, so listeners added before then are included.
                mUiHandler.post(() -> {
                    for (IMXEventListener listener : getListeners()) {
                        listener.onStoreReady();
                    }
                });
            }

            @Override
            public void onStoreCorrupted(String accountId, String description) {
                // Corruption is only logged; no listener hears of it.
                Log.e(LOG_TAG, "store corrupted: " + description);
            }
        });
    }

    public String getUserId() {
        // Requires non-null credentials; every own-user check in the sync handlers depends on this
        // id.
        return mCredentials.userId;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public IMXStore getStore() {
        return mStore;
    }

    public DataRetriever getDataRetriever() {
        return mDataRetriever;
    }

    public ProfileRestClient getProfileRestClient() {
        return mProfileRestClient;
    }

    public void setProfileRestClient(ProfileRestClient profileRestClient) {
        mProfileRestClient = profileRestClient;
    }

    public BingRulesManager getBingRulesManager() {
        return mBingRulesManager;
    }

    public void setPushRulesManager(BingRulesManager bingRulesManager) {
        mBingRulesManager = bingRulesManager;
    }

    public MXCrypto getCrypto() {
        return mCrypto;
    }

    public void setCrypto(MXCrypto crypto) {
        mCrypto = crypto;
    }

    /**
     * @return the session's media cache (the rooms cancel the transfers of the events they give up)
     */
    public MXMediasCache getMediasCache() {
        return mMediasCache;
    }

    public void setMediasCache(MXMediasCache mediasCache) {
        mMediasCache = mediasCache;
    }

    public void setRequestNetworkErrorListener(RequestNetworkErrorListener listener) {
        mRequestNetworkErrorListener = listener;
    }

    /**
     * Passes a sync error on to the app.
     */
    public void onConfigurationError(String matrixErrorCode) {
        // With no listener set the error is dropped.
        if (mRequestNetworkErrorListener != null) {
            mRequestNetworkErrorListener.onConfigurationError(matrixErrorCode);
        }
    }

    public void onSSLCertificateError(UnrecognizedCertificateException exception) {
        if (mRequestNetworkErrorListener != null) {
            mRequestNetworkErrorListener.onSSLCertificateError(exception);
        }
    }

    public boolean isInitialSyncComplete() {
        return mInitialSyncComplete;
    }

    public boolean isAlive() {
        return mIsAlive;
    }

    public void clear() {
        // Listeners are dropped but the store is left untouched; nothing here turns the handler
        // back on.
        mIsAlive = false;
        synchronized (mEventListeners) {
            mEventListeners.clear();
        }
    }

    /**
     * Reloads the push rules.
     */
    public void refreshPushRules() {
        if (mBingRulesManager != null) {
            // Does nothing when no manager has been set yet.
            mBingRulesManager.loadRules(null);
        }
    }

    /**
     * @return the user of the session
     */
    public MyUser getMyUser() {
        if (mMyUser == null) {
            // Built once from whatever the store holds for the own id at that first call, even
            // null; later store changes do not rebuild it.
            mMyUser = new MyUser(this, mStore.getUser(getUserId()));
        }
        return mMyUser;
    }

    // ---------------------------------------------------------------------------------------
    // listeners

    public void addListener(IMXEventListener listener) {
        synchronized (mEventListeners) {
            // Null and already-registered listeners, compared by equals, are ignored.
            if (listener != null && !mEventListeners.contains(listener)) {
                mEventListeners.add(listener);
            }
        }
    }

    public void removeListener(IMXEventListener listener) {
        synchronized (mEventListeners) {
            mEventListeners.remove(listener);
        }
    }

    private List<IMXEventListener> getListeners() {
        synchronized (mEventListeners) {
            // The copy is made under the lock so callbacks run without holding it, and a listener
            // may add or remove itself mid-callback without disturbing the loop.
            return new ArrayList<>(mEventListeners);
        }
    }

    /**
     * Sets the sending state of an event of this device, and tells the listeners.
     */
    public void updateEventState(Event event, Event.SentState state) {
        // Nothing happens for a null event or an unchanged state, so listeners are not told twice
        // about the same state.
        if (event != null && event.mSentState != state) {
            event.mSentState = state;
            onEventSentStateUpdated(event);
        }
    }

    public void onEventSentStateUpdated(Event event) {
        // The room's events are flushed before listeners hear of the new state.
        mStore.flushRoomEvents(event.roomId);
        for (IMXEventListener listener : getListeners()) {
            listener.onEventSentStateUpdated(event);
        }
    }

    public void onEventSent(Event event, String prevEventId) {
        for (IMXEventListener listener : getListeners()) {
            listener.onEventSent(event, prevEventId);
        }
    }

    public void onLeaveRoom(String roomId) {
        for (IMXEventListener listener : getListeners()) {
            listener.onLeaveRoom(roomId);
        }
    }

    // ---------------------------------------------------------------------------------------
    // rooms and users

    public Room getRoom(String roomId) {
        // Defaults to create, so an unknown id yields a new, empty room that is stored at once.
        return getRoom(roomId, true);
    }

    /**
     * Keeps a room that was opened outside the store (a preview, a link) in the store.
     */
    public void checkRoom(Room room) {
        if (room != null) {
            // The check and the store happen under the same lock getRoom uses, so two threads
            // cannot store two Room objects for one id.
            synchronized (mStore) {
                if (mStore.getRoom(room.getRoomId()) == null) {
                    mStore.storeRoom(room);
                }
            }
        }
    }

    /**
     * @param create true to create the room when the store has none
     */
    public Room getRoom(String roomId, boolean create) {
        if (roomId == null) {
            return null;
        }
        synchronized (mStore) {
            Room room = mStore.getRoom(roomId);
            if (room == null && create) {
                room = new Room(this, mStore, roomId);
                // The new room's state is given the room id explicitly before it is stored.
                room.getState().roomId = roomId;
                mStore.storeRoom(room);
            }
            return room;
        }
    }

    public boolean doesRoomExist(String roomId) {
        // Unlike getRoom, this never creates a room.
        return roomId != null && mStore.getRoom(roomId) != null;
    }

    public void deleteRoom(String roomId) {
        mStore.deleteRoom(roomId);
        mStore.commit();
    }

    public User getUser(String userId) {
        return mStore.getUser(userId);
    }

    /**
     * Removes an event from the store.
     */
    public void deleteRoomEvent(Event event) {
        // When the deleted event was the summary's latest, identity compared, the latest is
        // recomputed from what the store still holds.
        mStore.deleteEvent(event);
        RoomSummary summary = mStore.getSummary(event.roomId);
        if (summary != null && summary.getLatestReceivedEvent() == event) {
            Collection<Event> events = mStore.getRoomMessages(event.roomId);
            Event latest = null;
            if (events != null) {
                // Keeps the last supported event in the collection's order: if it yields e1, e2,
                // e3 and only e1 and e3 pass isSupportedEvent, latest becomes e3.
                for (Event stored : events) {
                    if (RoomSummary.isSupportedEvent(stored)) {
                        latest = stored;
                    }
                }
            }
            // Latest may become null when nothing supported is left; the previous latest room
            // state is kept.
            summary.setLatestReceivedEvent(latest, summary.getLatestRoomState());
            mStore.flushSummary(summary);
        }
        // Commits whether or not the summary changed.
        mStore.commit();
    }

    /**
     * @return the direct chats (m.direct): user id -> room ids
     */
    public Map<String, List<String>> getDirectChatRoomIdsMap() {
        // Returns the live map; each m.direct event replaces the field with a new map, so a held
        // reference keeps the old contents.
        return mDirectChatRoomIds;
    }

    /**
     * @return the ids of the direct chat rooms
     */
    public List<String> getDirectChatRoomIdsList() {
        // Drops duplicates and rooms missing from the store: {@a: [!r1, !r2], @b: [!r1]} with !r2
        // unknown gives [!r1].
        List<String> roomIds = new ArrayList<>();
        for (List<String> ids : mDirectChatRoomIds.values()) {
            for (String id : ids) {
                if (!roomIds.contains(id) && doesRoomExist(id)) {
                    roomIds.add(id);
                }
            }
        }
        return roomIds;
    }

    /**
     * @return the value of a key in the m.swan account data, or null
     */
    public String getSwanContent(String key) {
        Event event;
        // Only the map read is locked; the content is parsed outside it.
        synchronized (mAccountData) {
            event = mAccountData.get("m.swan");
        }
        JsonObject content = event == null ? null : event.getContentAsJsonObject();
        JsonElement value = content == null ? null : content.get(key);
        // An absent key and a JSON null both give null.
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    // ---------------------------------------------------------------------------------------
    // sync

    /**
     * Applies a sync response.
     *
     * @param fromToken the token the request was made from, null for the first sync
     */
    public void onSyncResponse(SyncResponse syncResponse, String fromToken) {
        // A cleared handler neither touches the store nor advances the token.
        if (!mIsAlive) {
            return;
        }
        // Every handler below receives this flag to decide whether to notify listeners.
        boolean isInitialSync = fromToken == null;

        if (syncResponse.accountData != null && syncResponse.accountData.has("events")) {
            handleAccountData(syncResponse.accountData.getAsJsonArray("events"), isInitialSync);
        }

        if (syncResponse.rooms != null) {
            // Joins run before invites and leaves, so a room listed under both join and leave is
            // created or updated, then deleted.
            if (syncResponse.rooms.join != null) {
                for (Map.Entry<String, RoomSync> entry : syncResponse.rooms.join.entrySet()) {
                    handleJoinedRoomSync(entry.getKey(), entry.getValue(), isInitialSync);
                }
            }
            if (syncResponse.rooms.invite != null) {
                for (Map.Entry<String, InvitedRoomSync> entry : syncResponse.rooms.invite.entrySet()) {
                    handleInvitedRoomSync(entry.getKey(), entry.getValue(), isInitialSync);
                }
            }
            if (syncResponse.rooms.leave != null) {
                for (Map.Entry<String, RoomSync> entry : syncResponse.rooms.leave.entrySet()) {
                    handleLeftRoomSync(entry.getKey(), entry.getValue(), isInitialSync);
                }
            }
        }

        // Presence updates reach listeners even during the initial sync.
        if (syncResponse.presence != null && syncResponse.presence.events != null) {
            for (Event event : syncResponse.presence.events) {
                handlePresenceEvent(event);
            }
        }

        if (syncResponse.toDevice != null && syncResponse.toDevice.events != null) {
            // To-device events are not stored, only forwarded, and also during the initial sync.
            for (Event event : syncResponse.toDevice.events) {
                for (IMXEventListener listener : getListeners()) {
                    listener.onToDeviceEvent(event);
                }
            }
        }

        // Saved after every handler has run; if one throws, the token is not advanced and nothing
        // is committed.
        mStore.setEventStreamToken(syncResponse.nextBatch);
        mStore.commit();

        // Keyed on the flag, not on fromToken: the first response this handler applies gets
        // onInitialSyncComplete even when made from a stored token, and later ones get
        // onLiveEventsChunkProcessed.
        if (!mInitialSyncComplete) {
            mInitialSyncComplete = true;
            for (IMXEventListener listener : getListeners()) {
                listener.onInitialSyncComplete(syncResponse.nextBatch);
            }
        } else {
            for (IMXEventListener listener : getListeners()) {
                listener.onLiveEventsChunkProcessed(fromToken, syncResponse.nextBatch);
            }
        }
    }

    private void handleAccountData(JsonArray events, boolean isInitialSync) {
        for (JsonElement element : events) {
            // Non-object entries are skipped, and so are entries without a type, after their
            // content is read.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject json = element.getAsJsonObject();
            Event event = new Event();
            event.type = json.has("type") ? json.get("type").getAsString() : null;
            event.content = json.get("content");
            if (event.type == null) {
                continue;
            }
            synchronized (mAccountData) {
                // Keyed by type, so a later event of the same type replaces the earlier one.
                mAccountData.put(event.type, event);
            }
            switch (event.type) {
                case "m.direct":
                    // A fresh map is built and then swapped in; a user whose value is not an array
                    // maps to an empty list.
                    Map<String, List<String>> direct = new HashMap<>();
                    JsonObject content = event.getContentAsJsonObject();
                    if (content != null) {
                        for (Map.Entry<String, JsonElement> entry : content.entrySet()) {
                            List<String> roomIds = new ArrayList<>();
                            if (entry.getValue().isJsonArray()) {
                                for (JsonElement roomId : entry.getValue().getAsJsonArray()) {
                                    roomIds.add(roomId.getAsString());
                                }
                            }
                            direct.put(entry.getKey(), roomIds);
                        }
                    }
                    mDirectChatRoomIds = direct;
                    if (!isInitialSync) {
                        for (IMXEventListener listener : getListeners()) {
                            listener.onDirectMessageChatRoomsListUpdate();
                        }
                    }
                    break;
                case "m.push_rules":
                    // Rules are reloaded even during the initial sync; only the listener call
                    // waits for later syncs.
                    refreshPushRules();
                    if (!isInitialSync) {
                        for (IMXEventListener listener : getListeners()) {
                            listener.onBingRulesUpdate();
                        }
                    }
                    break;
                case "m.ignored_user_list":
                    // The ignored-user list is kept only as raw account data; listeners are told
                    // it changed.
                    if (!isInitialSync) {
                        for (IMXEventListener listener : getListeners()) {
                            listener.onIgnoredUsersListUpdate();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the profile of a member as a user.
     */
    private void storeUserFromMember(Event event) {
        JsonObject content = event.getContentAsJsonObject();
        // Only join memberships update users; leaves, invites and other memberships are ignored.
        if (content == null || !RoomMember.MEMBERSHIP_JOIN.equals(getString(content, "membership"))) {
            return;
        }
        // The state key is the member's user id.
        User user = mStore.getUser(event.stateKey);
        if (user == null) {
            user = new User();
            user.user_id = event.stateKey;
        }
        // Both fields are overwritten, with null when the content lacks them.
        user.displayname = getString(content, "displayname");
        user.avatar_url = getString(content, "avatar_url");
        mStore.storeUser(user);
        // Patched only when getMyUser has already built it.
        if (TextUtils.equals(event.stateKey, getUserId()) && mMyUser != null) {
            mMyUser.displayname = user.displayname;
            mMyUser.avatar_url = user.avatar_url;
        }
    }

    private static String getString(JsonObject content, String key) {
        JsonElement value = content == null ? null : content.get(key);
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    /**
     * Applies one joined room: optional flush, state events, timeline events into the summary,
     * unread counts, room account data, then ephemeral events, and finally flush and join notices.
     */
    private void handleJoinedRoomSync(String roomId, RoomSync roomSync, boolean isInitialSync) {
        Room room = getRoom(roomId, true);
        RoomMember myMember = room.getMember(getUserId());
        // Captured before any new state is applied, so the end of the method can spot a change
        // into joined.
        boolean wasJoined = myMember != null && RoomMember.MEMBERSHIP_JOIN.equals(myMember.membership);
        boolean isFlushed = false;

        // On an incremental sync a limited timeline drops the stored messages; on an initial sync
        // they are kept.
        if (roomSync.timeline != null && roomSync.timeline.limited && !isInitialSync) {
            // the stored events no longer meet the new ones
            mStore.deleteAllRoomMessages(roomId);
            isFlushed = true;
        }
        if (roomSync.timeline != null && roomSync.timeline.prevBatch != null) {
            Collection<Event> stored = mStore.getRoomMessages(roomId);
            // The prev-batch token is recorded with an empty event list only when the store holds
            // no messages for the room, which includes right after the flush above.
            if (stored == null || stored.isEmpty()) {
                mStore.storeEarlierRoomEvents(roomId, new ArrayList<>(), roomSync.timeline.prevBatch);
            }
        }

        if (roomSync.state != null && roomSync.state.events != null) {
            // State events are applied to the room before any timeline event is handled.
            for (Event event : roomSync.state.events) {
                event.roomId = roomId;
                room.getState().applyState(event);
                if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type)) {
                    storeUserFromMember(event);
                }
            }
        }

        RoomSummary summary = mStore.getSummary(roomId);
        if (summary == null) {
            summary = new RoomSummary(roomId, getUserId());
        }
        // A joined room is no longer marked invited.
        summary.setIsInvited(false);

        if (roomSync.timeline != null && roomSync.timeline.events != null) {
            // Events are handled in the order received, each one able to update the summary.
            for (Event event : roomSync.timeline.events) {
                event.roomId = roomId;
                handleLiveEvent(room, summary, event, isInitialSync);
            }
        }

        if (roomSync.unreadNotifications != null) {
            // Counts are overwritten only when the server sends them; otherwise the previous ones
            // stay.
            if (roomSync.unreadNotifications.notificationCount != null) {
                summary.setNotificationCount(roomSync.unreadNotifications.notificationCount);
            }
            if (roomSync.unreadNotifications.highlightCount != null) {
                summary.setHighlightCount(roomSync.unreadNotifications.highlightCount);
            }
        }
        // Set only when no handled event gave the summary a room state.
        if (summary.getLatestRoomState() == null) {
            summary.setLatestRoomState(room.getState().deepCopy());
        }
        mStore.storeSummary(summary);

        if (roomSync.accountData != null && roomSync.accountData.events != null) {
            for (Event event : roomSync.accountData.events) {
                event.roomId = roomId;
                room.handleAccountDataEvent(event);
                // Listeners hear only of m.tag and m.fully_read, and only outside the initial
                // sync.
                if (!isInitialSync) {
                    for (IMXEventListener listener : getListeners()) {
                        if ("m.tag".equals(event.type)) {
                            listener.onRoomTagEvent(roomId);
                        } else if ("m.fully_read".equals(event.type)) {
                            listener.onReadMarkerEvent(roomId);
                        }
                    }
                }
            }
        }

        if (roomSync.ephemeral != null && roomSync.ephemeral.events != null) {
            for (Event event : roomSync.ephemeral.events) {
                event.roomId = roomId;
                handleEphemeralEvent(room, summary, event, isInitialSync);
            }
        }

        // The room is marked ready only after every part of this sync has been applied.
        room.setReadyState(true);
        mStore.storeRoom(room);

        if (!isInitialSync) {
            if (isFlushed) {
                // The live timeline's history is reset before listeners hear of the flush.
                room.getLiveTimeLine().initHistory();
                for (IMXEventListener listener : getListeners()) {
                    listener.onRoomFlush(roomId);
                }
            }
            myMember = room.getMember(getUserId());
            // Fires only on a change into joined: not joined before this sync, joined after it.
            if (!wasJoined && myMember != null && RoomMember.MEMBERSHIP_JOIN.equals(myMember.membership)) {
                for (IMXEventListener listener : getListeners()) {
                    listener.onJoinRoom(roomId);
                }
            }
        }
    }

    /**
     * Stores a live event, applies it to its room and its summary, and tells the listeners.
     */
    private void handleLiveEvent(Room room, RoomSummary summary, Event event, boolean isInitialSync) {
        // The target is looked up in the same room; its content is replaced by an empty object and
        // stored again.
        if (Event.EVENT_TYPE_REDACTION.equals(event.type) && event.redacts != null) {
            Event redacted = mStore.getEvent(event.redacts, event.roomId);
            if (redacted != null) {
                // a redacted event keeps no content
                redacted.content = new JsonObject();
                mStore.storeLiveRoomEvent(redacted);
            }
        }
        if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type)) {
            storeUserFromMember(event);
        }

        // The event itself is stored too, redactions included.
        mStore.storeLiveRoomEvent(event);
        room.getLiveTimeLine().handleLiveEvent(event);
        RoomState state = room.getState();

        if (RoomSummary.isSupportedEvent(event)) {
            // The summary gets a deepCopy of the state taken after the live timeline handled the
            // event.
            summary.setLatestReceivedEvent(event, state.deepCopy());
            // Counts only messages from others not already read: a count of 2 becomes 3 for an
            // unread message from another user.
            if (Event.EVENT_TYPE_MESSAGE.equals(event.type) && !TextUtils.equals(event.sender, getUserId())
                    && !mStore.isEventRead(room.getRoomId(), getUserId(), event.eventId)) {
                summary.setUnreadEventsCount(summary.getUnreadEventsCount() + 1);
            }
        }

        if (!isInitialSync) {
            for (IMXEventListener listener : getListeners()) {
                // Listeners get the live state object, not a copy.
                listener.onLiveEvent(event, state);
            }
        }
    }

    /**
     * Applies an m.typing or m.receipt event.
     */
    private void handleEphemeralEvent(Room room, RoomSummary summary, Event event, boolean isInitialSync) {
        JsonObject content = event.getContentAsJsonObject();
        // Events whose content is not a JSON object are ignored.
        if (content == null) {
            return;
        }
        if ("m.typing".equals(event.type)) {
            // The typing list is replaced wholesale; a missing user_ids means nobody is typing.
            List<String> typingUsers = new ArrayList<>();
            if (content.has("user_ids")) {
                for (JsonElement userId : content.getAsJsonArray("user_ids")) {
                    typingUsers.add(userId.getAsString());
                }
            }
            room.setTypingUsers(typingUsers);
            if (!isInitialSync) {
                for (IMXEventListener listener : getListeners()) {
                    listener.onLiveEvent(event, room.getState());
                }
            }
        } else if ("m.receipt".equals(event.type)) {
            // {event id: {"m.read": {user id: {"ts": ts}}}}
            List<String> senderIds = new ArrayList<>();
            for (Map.Entry<String, JsonElement> byEvent : content.entrySet()) {
                // Event entries without an m.read object are skipped.
                JsonElement reads = byEvent.getValue().isJsonObject() ? byEvent.getValue().getAsJsonObject().get("m.read") : null;
                if (reads == null || !reads.isJsonObject()) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> byUser : reads.getAsJsonObject().entrySet()) {
                    JsonElement ts = byUser.getValue().isJsonObject() ? byUser.getValue().getAsJsonObject().get("ts") : null;
                    // A missing ts is stored as 0.
                    ReceiptData receipt = new ReceiptData(byUser.getKey(), byEvent.getKey(), ts == null ? 0 : ts.getAsLong());
                    // Only receipts the store accepts count toward the notification and the
                    // own-read reset.
                    if (mStore.storeReceipt(receipt, room.getRoomId())) {
                        senderIds.add(byUser.getKey());
                        // An accepted own receipt moves the summary's read marker and resets its
                        // unread count to 0.
                        if (TextUtils.equals(byUser.getKey(), getUserId())) {
                            // read on another device
                            summary.setReadReceiptEventId(byEvent.getKey());
                            summary.setUnreadEventsCount(0);
                        }
                    }
                }
            }
            // One notification per receipt event, listing every user whose receipt was accepted; a
            // user with receipts on two events appears twice.
            if (!senderIds.isEmpty() && !isInitialSync) {
                for (IMXEventListener listener : getListeners()) {
                    listener.onReceiptEvent(room.getRoomId(), senderIds);
                }
            }
        }
    }

    /**
     * Applies an invite: stripped state goes onto a room created if needed, and the own member
     * event, if any, becomes the summary's latest.
     */
    private void handleInvitedRoomSync(String roomId, InvitedRoomSync invitedRoomSync, boolean isInitialSync) {
        Room room = getRoom(roomId, true);
        Event myInvite = null;
        if (invitedRoomSync.inviteState != null && invitedRoomSync.inviteState.events != null) {
            for (Event event : invitedRoomSync.inviteState.events) {
                event.roomId = roomId;
                room.getState().applyState(event);
                // When several match, the last member event for the own id wins.
                if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type) && TextUtils.equals(event.stateKey, getUserId())) {
                    myInvite = event;
                }
            }
        }
        RoomSummary summary = mStore.getSummary(roomId);
        if (summary == null) {
            summary = new RoomSummary(roomId, getUserId());
        }
        if (myInvite != null) {
            if (myInvite.eventId == null) {
                // A missing id is made up from room id and timestamp: room !r with ts 1000 gives
                // !r-1000.
                myInvite.eventId = roomId + "-" + myInvite.originServerTs;
            }
            mStore.storeLiveRoomEvent(myInvite);
            summary.setLatestReceivedEvent(myInvite, room.getState().deepCopy());
            summary.setInviterUserId(myInvite.sender);
        }
        // Marked invited even when no own member event came with the invite.
        summary.setIsInvited(true);
        mStore.storeSummary(summary);
        room.setReadyState(true);
        mStore.storeRoom(room);

        if (!isInitialSync) {
            for (IMXEventListener listener : getListeners()) {
                // Each listener gets onNewRoom first, then the invite as a live event.
                listener.onNewRoom(roomId);
                if (myInvite != null) {
                    listener.onLiveEvent(myInvite, room.getState());
                }
            }
        }
    }

    private void handleLeftRoomSync(String roomId, RoomSync roomSync, boolean isInitialSync) {
        // Unknown rooms are ignored; nothing is created for them.
        if (!doesRoomExist(roomId)) {
            return;
        }
        Event myLeave = null;
        List<Event> events = new ArrayList<>();
        if (roomSync.state != null && roomSync.state.events != null) {
            events.addAll(roomSync.state.events);
        }
        if (roomSync.timeline != null && roomSync.timeline.events != null) {
            events.addAll(roomSync.timeline.events);
        }
        // Timeline events follow state events in the list, so the last own member event from the
        // timeline wins.
        for (Event event : events) {
            if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type) && TextUtils.equals(event.stateKey, getUserId())) {
                event.roomId = roomId;
                myLeave = event;
            }
        }
        // The room's state is taken before the room is deleted, so listeners still get a state
        // after the deletion.
        RoomState state = getRoom(roomId).getState();
        deleteRoom(roomId);
        if (!isInitialSync) {
            // A leave sent by someone else counts as a kick: sender @admin with own id @me gives
            // onRoomKick; with no own member event, listeners get onLeaveRoom.
            boolean isKicked = myLeave != null && !TextUtils.equals(myLeave.sender, getUserId());
            for (IMXEventListener listener : getListeners()) {
                if (myLeave != null) {
                    listener.onLiveEvent(myLeave, state);
                }
                if (isKicked) {
                    listener.onRoomKick(roomId);
                } else {
                    listener.onLeaveRoom(roomId);
                }
            }
        }
    }

    private void handlePresenceEvent(Event event) {
        JsonObject content = event.getContentAsJsonObject();
        // The sender is preferred, with the content's user_id as fallback; with neither the event
        // is dropped.
        String userId = event.sender != null ? event.sender : getString(content, "user_id");
        if (userId == null) {
            return;
        }
        User user = mStore.getUser(userId);
        if (user == null) {
            user = new User();
            user.user_id = userId;
        }
        // Only keys present overwrite, so a present key holding null clears the field.
        if (content != null) {
            if (content.has("presence")) {
                user.presence = getString(content, "presence");
            }
            if (content.has("displayname")) {
                user.displayname = getString(content, "displayname");
            }
            if (content.has("avatar_url")) {
                user.avatar_url = getString(content, "avatar_url");
            }
        }
        mStore.storeUser(user);
        for (IMXEventListener listener : getListeners()) {
            listener.onPresenceUpdate(event, user);
        }
    }
}
