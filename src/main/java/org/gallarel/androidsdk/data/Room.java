/*
 * Wraps one room for the session: state reads go through the live EventTimeline, account data
 * events are kept raw, parsed into RoomAccountData and mirrored into the store's RoomSummary, and
 * user actions become REST calls through the data handler. Listeners are wrapped in filters that
 * pass on only this room's callbacks. Sends are serialized: sendEvent queues a Runnable,
 * sendWaitingEvents walks the store's messages in order and starts the first queued one, and every
 * success or failure calls sendWaitingEvents again, while an earlier event still uploading media
 * pauses the queue until mUploadEndListener resumes it. Static helpers fill media message info
 * from local files before upload.
 */
package org.gallarel.androidsdk.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.data.store.IMXStore;
import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.listeners.IMXEventListener;
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener;
import org.gallarel.androidsdk.listeners.MXEventListener;
import org.gallarel.androidsdk.listeners.MXMediaUploadListener;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.PowerLevels;
import org.gallarel.androidsdk.rest.model.ReceiptData;
import org.gallarel.androidsdk.rest.model.RoomMember;
import org.gallarel.androidsdk.rest.model.User;
import org.gallarel.androidsdk.rest.model.message.FileInfo;
import org.gallarel.androidsdk.rest.model.message.FileMessage;
import org.gallarel.androidsdk.rest.model.message.ImageInfo;
import org.gallarel.androidsdk.rest.model.message.ImageMessage;
import org.gallarel.androidsdk.rest.model.message.MediaMessage;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.rest.model.message.ThumbnailInfo;
import org.gallarel.androidsdk.rest.model.message.VideoInfo;
import org.gallarel.androidsdk.rest.model.message.VideoMessage;
import org.gallarel.androidsdk.util.ImageUtils;
import org.gallarel.androidsdk.util.JsonUtils;

/**
 * A room: its live state and timeline, its account data, and what the user does in it (send,
 * redact, read, type, invite, kick, leave, tag, update the state).
 */
public class Room {
    // how long a typing notification lasts on the server
    private static final int TYPING_TIMEOUT_MS = 10 * 1000;

    /**
     * Fixed for the room's life; it builds local event and transaction ids and is what the
     * listener filters compare against.
     */
    private final String mRoomId;

    private MXDataHandler mDataHandler;

    private IMXStore mStore;

    /**
     * Built in the constructor from this room; getState and every member or topic read go through
     * it.
     */
    private final EventTimeline mLiveTimeline;

    /**
     * Parsed form of the account data events; handleAccountDataEvent feeds it, and the summary's
     * tags and read marker are read from it.
     */
    private final RoomAccountData mAccountData = new RoomAccountData();

    // the m.tag and m.fully_read events, by type
    private final Map<String, Event> mAccountDataEvents = new HashMap<>();

    // the users typing now
    private List<String> mTypingUsers = new ArrayList<>();

    /**
     * Only stored here; setReadyState is the sole writer shown.
     */
    private boolean mIsReady = false;

    /**
     * True from the moment leave() is called until the server answers, whatever the outcome.
     */
    private boolean mIsLeaving = false;

    /**
     * Only stored and returned; nothing in this class acts on it.
     */
    private boolean mUserAuthenticated = false;

    // the listeners given to addEventListener and the filters registered for them
    private final Map<IMXEventListener, IMXEventListener> mEventListeners = new HashMap<>();

    // the sends waiting for their turn, and the event being sent (see sendEvent)
    private final Map<Event, Runnable> mWaitingSends = new LinkedHashMap<>();
    /**
     * The last event handed to send(). It stays set after that send ends, so sendWaitingEvents
     * checks isSending() rather than null to know whether the line is free.
     */
    private Event mSendingEvent;

    // the end of an upload that holds the waiting sends
    private final IMXMediaUploadListener mUploadEndListener = new MXMediaUploadListener() {
        // Cancel, error and completion each rerun the queue, so events held behind the upload can
        // move on; the uploading event itself is then looked at again.
        @Override
        public void onUploadCancel(String uploadId) {
            sendWaitingEvents();
        }

        @Override
        public void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage) {
            sendWaitingEvents();
        }

        @Override
        public void onUploadComplete(String uploadId, String contentUri) {
            sendWaitingEvents();
        }
    };

    /**
     * The live timeline is created last, after the id and store it may need are set.
     */
    public Room(MXDataHandler dataHandler, IMXStore store, String roomId) {
        mDataHandler = dataHandler;
        mStore = store;
        mRoomId = roomId;
        mLiveTimeline = new EventTimeline(this, true);
    }

    public String getRoomId() {
        return mRoomId;
    }

    public MXDataHandler getDataHandler() {
        return mDataHandler;
    }

    public IMXStore getStore() {
        return mStore;
    }

    /**
     * @return the live state of the room
     */
    public RoomState getState() {
        return mLiveTimeline.getState();
    }

    public EventTimeline getLiveTimeLine() {
        return mLiveTimeline;
    }

    public RoomAccountData getAccountData() {
        return mAccountData;
    }

    /**
     * @return the raw account data events, for the store
     */
    public List<Event> getAccountDataEvents() {
        // Copied under the lock so callers can iterate without holding it and do not see later
        // puts.
        synchronized (mAccountDataEvents) {
            return new ArrayList<>(mAccountDataEvents.values());
        }
    }

    /**
     * Applies a room account data event (m.tag, m.fully_read).
     */
    public void handleAccountDataEvent(Event event) {
        // Keyed by type, so a newer m.tag or m.fully_read replaces the earlier one.
        synchronized (mAccountDataEvents) {
            mAccountDataEvents.put(event.type, event);
        }
        mAccountData.handleEvent(event);
        // Without a summary only the raw map and the parsed account data change; nothing is
        // flushed.
        RoomSummary summary = mStore.getSummary(mRoomId);
        if (summary != null) {
            if ("m.tag".equals(event.type)) {
                Set<String> keys = mAccountData.getKeys();
                // Null keys become an empty set, so the summary's tags are never set to null.
                summary.setRoomTags(keys == null ? new HashSet<>() : keys);
            } else if ("m.fully_read".equals(event.type)) {
                summary.setReadMarkerEventId(mAccountData.getReadMarkerEventId());
            }
            mStore.flushSummary(summary);
        }
    }

    /**
     * @return the number of notifying events the user has not read
     */
    public int getNotificationCount() {
        RoomSummary summary = mStore.getSummary(mRoomId);
        // A room with no summary reports 0.
        return summary == null ? 0 : summary.getNotificationCount();
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void setReadyState(boolean isReady) {
        mIsReady = isReady;
    }

    public boolean isLeaving() {
        return mIsLeaving;
    }

    public boolean getUserAuthenticated() {
        return mUserAuthenticated;
    }

    public void setUserAuthenticated(boolean userAuthenticated) {
        mUserAuthenticated = userAuthenticated;
    }

    public String getTopic() {
        return getState().topic;
    }

    public String getAvatarUrl() {
        return getState().avatarUrl;
    }

    public boolean isEncrypted() {
        return getState().isEncrypted();
    }

    public Collection<RoomMember> getMembers() {
        return getState().getMembers();
    }

    public List<RoomMember> getActiveMembers() {
        return getState().getActiveMembers();
    }

    public List<RoomMember> getJoinedMembers() {
        return getState().getJoinedMembers();
    }

    public RoomMember getMember(String userId) {
        return getState().getMember(userId);
    }

    /**
     * @return true when the user is invited to this room
     */
    public boolean isInvited() {
        RoomMember member = getMember(mDataHandler.getUserId());
        // TextUtils.equals treats a null membership as not invited rather than throwing.
        return member != null && TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_INVITE);
    }

    /**
     * @return true when the user is invited to a direct chat
     */
    public boolean isDirectChatInvitation() {
        if (!isInvited()) {
            return false;
        }
        // Reads the user's own member state event; the invitation counts as direct only when
        // is_direct is present and true, so a missing event, content or key gives false.
        Event event = getState().getStateEvent(Event.EVENT_TYPE_STATE_ROOM_MEMBER, mDataHandler.getUserId());
        JsonObject content = event == null ? null : event.getContentAsJsonObject();
        return content != null && content.has("is_direct") && content.get("is_direct").getAsBoolean();
    }

    /**
     * @return in a direct chat, the id of the other member; null otherwise
     */
    public String getDirectUserId() {
        // Walks all members, keeping the last other user seen but stopping at the first other user
        // who has joined. With members me, B (left) and C (joined) the result is C; with me and B
        // (left) only, it is B; with only me, null.
        if (!getState().is_direct) {
            return null;
        }
        String other = null;
        for (RoomMember member : getMembers()) {
            if (!TextUtils.equals(member.getUserId(), mDataHandler.getUserId())) {
                other = member.getUserId();
                if (TextUtils.equals(member.membership, RoomMember.MEMBERSHIP_JOIN)) {
                    break;
                }
            }
        }
        return other;
    }

    /**
     * @return true in a direct chat whose other member is still in it (joined or invited)
     */
    public boolean isFriendsInDirectRoom() {
        String otherUserId = getDirectUserId();
        RoomMember other = otherUserId == null ? null : getMember(otherUserId);
        // A direct chat whose other member left or was kicked gives false, as does a room that is
        // not direct.
        return other != null && (TextUtils.equals(other.membership, RoomMember.MEMBERSHIP_JOIN)
                || TextUtils.equals(other.membership, RoomMember.MEMBERSHIP_INVITE));
    }

    /**
     * @return the users typing in this room now
     */
    public List<String> getTypingUsers() {
        // The typing list is guarded by this object's lock; the getter returns a copy so callers
        // cannot change the shared list.
        synchronized (this) {
            return new ArrayList<>(mTypingUsers);
        }
    }

    /**
     * Applies an m.typing event.
     */
    public void setTypingUsers(List<String> typingUsers) {
        synchronized (this) {
            // Replaces the whole list reference under the same lock, rather than editing the
            // current list.
            mTypingUsers = typingUsers;
        }
    }

    // ---------------------------------------------------------------------------------------
    // listeners

    /**
     * Adds a listener told of the events of this room only.
     */
    public void addEventListener(final IMXEventListener eventListener) {
        // A null listener is ignored, so nothing is registered for it.
        if (eventListener == null) {
            return;
        }
        // Room-scoped callbacks pass only when their room id equals this room's; callbacks not
        // overridden here follow MXEventListener.
        IMXEventListener filter = new MXEventListener() {
            @Override
            public void onLiveEvent(Event event, RoomState roomState) {
                if (TextUtils.equals(event.roomId, mRoomId)) {
                    eventListener.onLiveEvent(event, roomState);
                }
            }

            @Override
            public void onLiveEventsChunkProcessed(String fromToken, String toToken) {
                // Chunks are not tied to one room, so this callback passes through unfiltered.
                eventListener.onLiveEventsChunkProcessed(fromToken, toToken);
            }

            @Override
            public void onEventSentStateUpdated(Event event) {
                if (TextUtils.equals(event.roomId, mRoomId)) {
                    eventListener.onEventSentStateUpdated(event);
                }
            }

            @Override
            public void onEventSent(Event event, String prevEventId) {
                if (TextUtils.equals(event.roomId, mRoomId)) {
                    eventListener.onEventSent(event, prevEventId);
                }
            }

            @Override
            public void onEventDecrypted(Event event) {
                if (TextUtils.equals(event.roomId, mRoomId)) {
                    eventListener.onEventDecrypted(event);
                }
            }

            @Override
            public void onJoinRoom(String roomId) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onJoinRoom(roomId);
                }
            }

            @Override
            public void onLeaveRoom(String roomId) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onLeaveRoom(roomId);
                }
            }

            @Override
            public void onRoomKick(String roomId) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onRoomKick(roomId);
                }
            }

            @Override
            public void onRoomFlush(String roomId) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onRoomFlush(roomId);
                }
            }

            @Override
            public void onRoomTagEvent(String roomId) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onRoomTagEvent(roomId);
                }
            }

            @Override
            public void onReadMarkerEvent(String roomId) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onReadMarkerEvent(roomId);
                }
            }

            @Override
            public void onReceiptEvent(String roomId, List<String> senderIds) {
                if (TextUtils.equals(roomId, mRoomId)) {
                    eventListener.onReceiptEvent(roomId, senderIds);
                }
            }

            @Override
            public void onPresenceUpdate(Event event, User user) {
                // Presence is forwarded only for users who are members of this room; a null user
                // is dropped.
                if (user != null && getMember(user.user_id) != null) {
                    eventListener.onPresenceUpdate(event, user);
                }
            }
        };
        // Keyed by the caller's listener so removeEventListener can find and unregister the filter
        // built for it.
        synchronized (mEventListeners) {
            mEventListeners.put(eventListener, filter);
        }
        mDataHandler.addListener(filter);
    }

    public void removeEventListener(IMXEventListener eventListener) {
        IMXEventListener filter;
        synchronized (mEventListeners) {
            // An unknown listener returns null and nothing is unregistered.
            filter = mEventListeners.remove(eventListener);
        }
        if (filter != null) {
            mDataHandler.removeListener(filter);
        }
    }

    // ---------------------------------------------------------------------------------------
    // sending

    /**
     * Stores an event the user is sending, so that it shows before the server has it.
     */
    public void storeOutgoingEvent(Event event) {
        if (event.eventId == null) {
            // Fallback local id of room id, a dash and the current milliseconds, e.g. room R at
            // time 1234 gives "R-1234".
            event.eventId = mRoomId + "-" + System.currentTimeMillis();
        }
        mStore.storeLiveRoomEvent(event);
        // Committed at once so the local echo survives a restart before the server answers.
        mStore.commit();
    }

    /**
     * Sends an event once the events made before it are sent or failed: a room's events go out one at a time, in
     * the order the store keeps them (the order they were made; an event still uploading its media holds the
     * ones after it). In an encrypted room the event goes out as it is: no end-to-end library is built in (see MXCrypto).
     */
    public void sendEvent(final Event event, final ApiCallback<Void> callback) {
        // The LinkedHashMap keeps insertion order, which decides the turn of events the store does
        // not hold; putting the same event again replaces its waiting send.
        mWaitingSends.put(event, () -> send(event, callback));
        // Tries at once; if another send is running, this one waits for that send's success or
        // failure to call back in.
        sendWaitingEvents();
    }

    /**
     * Starts the next waiting send, unless an event is being sent or an event made before it is still uploading.
     */
    private void sendWaitingEvents() {
        // Only an event still in SENDING blocks; a finished or failed one leaves the line free.
        if (mSendingEvent != null && mSendingEvent.isSending()) {
            return;
        }
        // A store with no messages for the room is walked as an empty list, so only the fallback
        // below can start a send.
        Collection<Event> events = mStore.getRoomMessages(mRoomId);
        for (Event event : events == null ? new ArrayList<Event>() : events) {
            // Walks in store order and starts at most one send per call: the first stored event
            // that has a queued send.
            Runnable send = mWaitingSends.remove(event);
            if (send != null) {
                mSendingEvent = event;
                send.run();
                return;
            }
            // An unsent event ahead of the queued ones that is still uploading holds the whole
            // queue; the end listener is hung on both the media and thumbnail upload so whichever
            // ends reruns the queue.
            if (!event.isSent() && event.isUploadingMedias(mDataHandler.getMediasCache())) {
                MediaMessage message = (MediaMessage) JsonUtils.toMessage(event.getContent());
                mDataHandler.getMediasCache().addUploadListener(message.getUrl(), mUploadEndListener);
                mDataHandler.getMediasCache().addUploadListener(message.getThumbnailUrl(), mUploadEndListener);
                return;
            }
        }
        // an event the store does not keep goes out in its turn
        if (!mWaitingSends.isEmpty()) {
            // Takes the oldest queued event in insertion order.
            mSendingEvent = mWaitingSends.keySet().iterator().next();
            mWaitingSends.remove(mSendingEvent).run();
        }
    }

    private void send(final Event event, final ApiCallback<Void> callback) {
        // Same fallback id as storeOutgoingEvent, for events sent without being stored first.
        if (event.eventId == null) {
            event.eventId = mRoomId + "-" + System.currentTimeMillis();
        }
        // Kept because eventId is replaced by the server id on success; it is passed to
        // onEventSent as the previous id.
        final String localEventId = event.eventId;
        // The nanoTime suffix gives each attempt its own transaction id, so resending the same
        // event is not taken as a repeat, e.g. "R-1234" becomes "R-1234-987654321".
        final String txnId = localEventId + "-" + System.nanoTime();
        // Set before the request so a reentrant sendWaitingEvents sees the line as busy.
        event.mSentState = Event.SentState.SENDING;
        JsonObject content = event.getContentAsJsonObject();
        // A null content is sent as an empty JSON object.
        mDataHandler.getDataRetriever().getRoomsRestClient().sendEventToRoom(txnId, mRoomId, event.type, content == null ? new JsonObject() : content, new ApiCallback<Event>() {
            @Override
            public void onSuccess(Event serverResponse) {
                // the local echo goes; the caller stores the event under its server id
                mStore.deleteEvent(event);
                // The delete runs first, while the event still carries the local id it was stored
                // under.
                event.eventId = serverResponse.eventId;
                event.mSentState = Event.SentState.SENT;
                if (callback != null) {
                    callback.onSuccess(null);
                }
                // The handler hears of the send after the caller's callback, with the old local id
                // so it can match the echo.
                mDataHandler.onEventSent(event, localEventId);
                // The next queued event starts only once this one has ended.
                sendWaitingEvents();
            }

            @Override
            public void onNetworkError(Exception e) {
                onFailure(e);
                if (callback != null) {
                    callback.onNetworkError(e);
                }
            }

            @Override
            public void onMatrixError(MatrixError e) {
                // The server's error is kept on the event; onFailure is then given null, so
                // unsentException is cleared.
                event.unsentMatrixError = e;
                onFailure(null);
                if (callback != null) {
                    callback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onFailure(e);
                if (callback != null) {
                    callback.onUnexpectedError(e);
                }
            }

            // Shared by all three failures: the event becomes undeliverable, the store commits,
            // the handler is told, and the queue moves on, so a failed send does not hold the
            // events after it; the caller's error callback runs after all this.
            private void onFailure(Exception e) {
                event.unsentException = e;
                event.mSentState = Event.SentState.UNDELIVERABLE;
                mStore.commit();
                mDataHandler.onEventSentStateUpdated(event);
                sendWaitingEvents();
            }
        });
    }

    /**
     * Sends an event (such as m.room._ext.enter) that neither the store nor the timeline keep.
     */
    public void sendEnterRoom(Event event) {
        JsonObject content = event.getContentAsJsonObject();
        // Not queued: it can go out ahead of waiting sends, its transaction id is room id plus
        // nanoTime, and the result is dropped by the empty SimpleApiCallback.
        mDataHandler.getDataRetriever().getRoomsRestClient().sendEventToRoom(mRoomId + "-" + System.nanoTime(), mRoomId, event.type,
                content == null ? new JsonObject() : content, new SimpleApiCallback<Event>());
    }

    /**
     * Gives up an event being sent: the upload of its media stops, and it becomes undeliverable and can be resent.
     * For a received media being downloaded, the download stops.
     */
    public void cancelEventSending(Event event) {
        MXMediasCache mediasCache = mDataHandler.getMediasCache();
        Message message = JsonUtils.toMessage(event.getContent());
        // Only media messages touch the cache: an upload in progress is cancelled for both the
        // media and the thumbnail URL; otherwise a running download is cancelled.
        if (message instanceof MediaMessage && event.isUploadingMedias(mediasCache)) {
            mediasCache.cancelUpload(((MediaMessage) message).getUrl());
            mediasCache.cancelUpload(((MediaMessage) message).getThumbnailUrl());
        } else if (message instanceof MediaMessage && event.isDownloadingMedias(mediasCache)) {
            mediasCache.cancelDownload(mediasCache.downloadIdFromUrl(((MediaMessage) message).getUrl()));
        }
        // Only these four in-flight states become undeliverable; a SENT or already UNDELIVERABLE
        // event is left as it is and no notification fires.
        if (event.mSentState == Event.SentState.SENDING || event.mSentState == Event.SentState.UNSENT
                || event.mSentState == Event.SentState.ENCRYPTING || event.mSentState == Event.SentState.WAITING_RETRY) {
            event.mSentState = Event.SentState.UNDELIVERABLE;
            mStore.commit();
            mDataHandler.onEventSentStateUpdated(event);
        }
    }

    /**
     * Redacts an event.
     */
    public void redact(String eventId, ApiCallback<Event> callback) {
        // Goes straight to the server; nothing local changes here, and the callback gets the
        // server's answer.
        mDataHandler.getDataRetriever().getRoomsRestClient().redactEvent(mRoomId, eventId, callback);
    }

    // ---------------------------------------------------------------------------------------
    // read receipts and markers

    /**
     * Marks the latest event as read.
     */
    public boolean sendReadReceipt() {
        return sendReadReceipt(null, null);
    }

    /**
     * Moves the read receipt and the read marker to an event (the latest one when null).
     *
     * @return true when a request was sent
     */
    public boolean sendReadReceipt(Event event, ApiCallback<Void> callback) {
        RoomSummary summary = mStore.getSummary(mRoomId);
        if (event == null) {
            // With no event given, the latest received event from the summary is used; no summary
            // means no event.
            event = summary == null ? null : summary.getLatestReceivedEvent();
        }
        // A local echo with no server id, or any event not SENT, cannot be receipted, so no
        // request goes out and false is returned.
        if (event == null || event.eventId == null || event.mSentState != Event.SentState.SENT) {
            return false;
        }
        String myUserId = mDataHandler.getUserId();
        // storeReceipt's result marks whether the store took this as a newer receipt.
        boolean isNewer = mStore.storeReceipt(new ReceiptData(myUserId, event.eventId, System.currentTimeMillis()), mRoomId);
        boolean hasUnread = summary != null && (summary.getUnreadEventsCount() > 0 || summary.getNotificationCount() > 0 || summary.getHighlightCount() > 0);
        // The request still goes when the receipt is not newer but some count is above zero, so
        // stale counts get cleared.
        if (!isNewer && !hasUnread) {
            return false;
        }
        if (summary != null) {
            // Receipt and read marker move to the same event and every count drops to zero locally
            // before the server answers.
            summary.setReadReceiptEventId(event.eventId);
            summary.setReadMarkerEventId(event.eventId);
            summary.setUnreadEventsCount(0);
            summary.setNotificationCount(0);
            summary.setHighlightCount(0);
            mStore.flushSummary(summary);
        }
        mStore.commit();
        // The same event id is sent as both the read marker and the read receipt; a null callback
        // becomes an empty one.
        mDataHandler.getDataRetriever().getRoomsRestClient().sendReadMarker(mRoomId, event.eventId, event.eventId,
                callback == null ? new SimpleApiCallback<Void>() : callback);
        return true;
    }

    /**
     * Marks the whole room as read.
     */
    public boolean markAllAsRead(ApiCallback<Void> callback) {
        boolean sent = sendReadReceipt(null, callback);
        // When nothing needed sending, the callback still gets success; when a request went out,
        // the callback was handed to it instead.
        if (!sent && callback != null) {
            callback.onSuccess(null);
        }
        return sent;
    }

    // ---------------------------------------------------------------------------------------
    // typing

    public void sendTypingNotification(boolean isTyping, int timeout, ApiCallback<Void> callback) {
        mDataHandler.getDataRetriever().getRoomsRestClient().sendTypingNotification(mRoomId, mDataHandler.getUserId(), isTyping,
                timeout, callback);
    }

    public void notifyTypingEnter() {
        // Typing lasts 10 000 ms on the server unless renewed; notifyTypingLeave sends false with
        // a timeout of -1.
        sendTypingNotification(true, TYPING_TIMEOUT_MS, new SimpleApiCallback<Void>());
    }

    public void notifyTypingLeave() {
        sendTypingNotification(false, -1, new SimpleApiCallback<Void>());
    }

    // ---------------------------------------------------------------------------------------
    // membership

    /**
     * Invites the users one after the other.
     */
    public void invite(final List<String> userIds, final ApiCallback<Void> callback) {
        // Null or empty lists succeed at once; this is also where the recursion ends.
        if (userIds == null || userIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        mDataHandler.getDataRetriever().getRoomsRestClient().inviteUserToRoom(mRoomId, userIds.get(0), new SimpleApiCallback<Void>(callback) {
            @Override
            public void onSuccess(Void info) {
                // Recurses on the rest of the list, so [a, b, c] invites a, then [b, c], then [c],
                // then [] ends with success. A failure stops the chain and later users are not
                // invited. subList is a view, so the caller's list must not change size meanwhile.
                invite(userIds.subList(1, userIds.size()), callback);
            }
        });
    }

    public void kick(String userId, ApiCallback<Void> callback) {
        mDataHandler.getDataRetriever().getRoomsRestClient().kickFromRoom(mRoomId, userId, callback);
    }

    /**
     * Leaves the room; once the server agrees the room is forgotten.
     */
    public void leave(final ApiCallback<Void> callback) {
        // Cleared again in each of the four outcomes below.
        mIsLeaving = true;
        mDataHandler.getDataRetriever().getRoomsRestClient().leaveRoom(mRoomId, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                mIsLeaving = false;
                // The room is deleted before listeners hear of the leave, so they see it already
                // gone.
                mDataHandler.deleteRoom(mRoomId);
                mDataHandler.onLeaveRoom(mRoomId);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                mIsLeaving = false;
                if (callback != null) {
                    callback.onNetworkError(e);
                }
            }

            @Override
            public void onMatrixError(MatrixError e) {
                mIsLeaving = false;
                if (callback != null) {
                    callback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                mIsLeaving = false;
                if (callback != null) {
                    callback.onUnexpectedError(e);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // state

    private void sendStateEvent(String eventType, String key, Object value, ApiCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        // Content holds the one key given; the state key sent is empty. For example,
        // updateTopic("Hi") sends m.room.topic with {"topic":"Hi"}.
        params.put(key, value);
        mDataHandler.getDataRetriever().getRoomsRestClient().sendStateEvent(mRoomId, eventType, "", params,
                callback == null ? new SimpleApiCallback<Void>() : callback);
    }

    public void updateName(String name, ApiCallback<Void> callback) {
        sendStateEvent("m.room.name", "name", name, callback);
    }

    public void updateTopic(String topic, ApiCallback<Void> callback) {
        sendStateEvent("m.room.topic", "topic", topic, callback);
    }

    public void updateAvatarUrl(String avatarUrl, ApiCallback<Void> callback) {
        sendStateEvent("m.room.avatar", "url", avatarUrl, callback);
    }

    public void updateHistoryVisibility(String historyVisibility, ApiCallback<Void> callback) {
        sendStateEvent("m.room.history_visibility", "history_visibility", historyVisibility, callback);
    }

    public void enableEncryptionWithAlgorithm(String algorithm, ApiCallback<Void> callback) {
        sendStateEvent("m.room.encryption", "algorithm", algorithm, callback);
    }

    /**
     * Sends the power levels of the room state, with the level of one user changed when userId
     * is not null.
     */
    public void updateUserPowerLevels(String userId, int powerLevel, ApiCallback<Void> callback) {
        PowerLevels powerLevels = getState().getPowerLevels();
        // A room with no power levels state gets an unexpected error through the callback, and no
        // request is made.
        if (powerLevels == null) {
            if (callback != null) {
                callback.onUnexpectedError(new IllegalStateException("no power levels in " + mRoomId));
            }
            return;
        }
        // With a null userId the levels go out unchanged.
        if (userId != null) {
            powerLevels.setUserPowerLevel(userId, powerLevel);
        }
        mDataHandler.getDataRetriever().getRoomsRestClient().updatePowerLevels(mRoomId, powerLevels, callback);
    }

    // ---------------------------------------------------------------------------------------
    // tags

    /**
     * Replaces a tag of the room by another; either may be null.
     */
    public void replaceTag(final String oldTag, final String newTag, final Double newTagOrder, final ApiCallback<Void> callback) {
        // A different old tag is removed first; on success the call recurses with oldTag null to
        // add the new one, so ("fav", "low", 0.5) removes fav, then adds low at 0.5. Equal tags
        // skip the removal and only re-add, which sets the new order. Both null simply succeed.
        if (oldTag != null && !TextUtils.equals(oldTag, newTag)) {
            mDataHandler.getDataRetriever().getRoomsRestClient().removeTag(mRoomId, oldTag, new SimpleApiCallback<Void>(callback) {
                @Override
                public void onSuccess(Void info) {
                    replaceTag(null, newTag, newTagOrder, callback);
                }
            });
        } else if (newTag != null) {
            mDataHandler.getDataRetriever().getRoomsRestClient().addTag(mRoomId, newTag, newTagOrder, callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    // ---------------------------------------------------------------------------------------
    // the info of the media messages, read from the local files before they are uploaded

    /**
     * @return the size of a local file or content, or null when it cannot be read
     */
    private static Long sizeOf(Context context, Uri uri) {
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            // try-with-resources closes the descriptor. A negative stat size (unknown) gives null,
            // as does any failure to open.
            return fd == null || fd.getStatSize() < 0 ? null : fd.getStatSize();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the width and height of a local image, or null when it is no image
     */
    private static int[] boundsOf(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so the image's size is learned without allocating its
        // pixels.
        options.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            return null;
        }
        // Failed or non-image decodes leave the out fields at -1 or 0, which gives null.
        return options.outWidth > 0 && options.outHeight > 0 ? new int[]{options.outWidth, options.outHeight} : null;
    }

    private static int exifOrientationOf(Context context, Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            // A null stream or any read failure gives ORIENTATION_UNDEFINED.
            return stream == null ? ExifInterface.ORIENTATION_UNDEFINED
                    : new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Fills the info of an image message (type, size, width and height, rotation) from its local image.
     */
    public static void fillImageInfo(Context context, ImageMessage imageMessage, Uri imageUri, String mimeType) {
        // An existing info object is reused so fields not set here are kept; size may become null
        // if the file cannot be read.
        ImageInfo info = imageMessage.info != null ? imageMessage.info : new ImageInfo();
        info.mimetype = mimeType;
        info.size = sizeOf(context, imageUri);
        int[] bounds = boundsOf(context, imageUri);
        if (bounds != null) {
            info.w = bounds[0];
            info.h = bounds[1];
        }
        // Both a rotation angle and the raw EXIF orientation are stored.
        info.rotation = ImageUtils.getRotationAngleForBitmap(context, imageUri);
        info.orientation = exifOrientationOf(context, imageUri);
        imageMessage.info = info;
    }

    /**
     * Fills the info of a video message from its local video and thumbnail; a negative duration is left out.
     */
    public static void fillVideoInfo(Context context, VideoMessage videoMessage, Uri videoUri, String videoMimeType,
                                     Uri thumbnailUri, String thumbnailMimeType, long duration) {
        VideoInfo info = videoMessage.info != null ? videoMessage.info : new VideoInfo();
        info.mimetype = videoMimeType;
        info.size = sizeOf(context, videoUri);
        // A negative duration leaves any existing duration as it was.
        if (duration >= 0) {
            info.duration = duration;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            // A missing width or height comes back as null, and Integer.valueOf then throws; this
            // is caught, so the frame size stays unset. If only the height fails, the width is
            // still kept.
            info.w = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.h = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            // not a video this device can read: no frame size
        } finally {
            try {
                // Released in finally so the retriever is freed even when reading fails.
                retriever.release();
            } catch (Exception e) {
                // released already
            }
        }
        // The thumbnail info is built fresh and replaces any earlier one; with no thumbnail URI
        // the existing one is kept.
        if (thumbnailUri != null) {
            ThumbnailInfo thumbnailInfo = new ThumbnailInfo();
            thumbnailInfo.mimetype = thumbnailMimeType;
            thumbnailInfo.size = sizeOf(context, thumbnailUri);
            int[] bounds = boundsOf(context, thumbnailUri);
            if (bounds != null) {
                thumbnailInfo.w = bounds[0];
                thumbnailInfo.h = bounds[1];
            }
            info.thumbnail_info = thumbnailInfo;
        }
        videoMessage.info = info;
    }

    /**
     * Fills the info (type and size) of a file or audio message from its local file.
     */
    public static void fillFileInfo(Context context, FileMessage fileMessage, Uri fileUri, String mimeType) {
        // Only type and size are set; other fields of an existing info object are kept.
        FileInfo info = fileMessage.info != null ? fileMessage.info : new FileInfo();
        info.mimetype = mimeType;
        info.size = sizeOf(context, fileUri);
        fileMessage.info = info;
    }
}
