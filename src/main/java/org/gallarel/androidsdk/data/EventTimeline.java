package org.gallarel.androidsdk.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;

import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.data.store.IMXStore;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.EventContext;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.TokensChunkEvents;
import org.gallarel.androidsdk.util.EventReporter;

/**
 * The events of a room in order. The live timeline grows with the sync and goes back through
 * the store, then the server; a timeline opened on an event starts around that event and goes
 * back and forward through the server.
 */
public class EventTimeline {
    /**
     * The direction in which events are delivered.
     */
    public enum Direction {
        // older events, from a back pagination
        BACKWARDS,
        // newer events, live or from a forward pagination
        FORWARDS
    }

    /**
     * Told of each event the timeline delivers.
     */
    public interface EventTimelineListener {
        void onEvent(Event event, Direction direction, RoomState roomState);
    }

    private static final int DEFAULT_LIMIT = 30;

    private final Room mRoom;

    private final boolean mIsLiveTimeline;

    // the event the timeline is opened on
    private final String mInitialEventId;

    // the state at the newest event
    private RoomState mState = new RoomState();

    // the state at the oldest event delivered
    private RoomState mBackState;

    // the stored events not delivered yet (live timeline), oldest first
    private List<Event> mStoredEvents;

    // the server tokens to go on backwards and forwards
    private String mBackToken;
    private String mForwardToken;

    private boolean mCanBackPaginate = true;

    // a forward pagination found no newer events on the server
    private boolean mHasReachedHomeServerForwardsPaginationEnd = false;

    private boolean mIsPaginating = false;

    // a request whose answer is to be dropped
    private int mRequestGeneration = 0;

    private final List<EventTimelineListener> mListeners = new ArrayList<>();

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    EventTimeline(Room room, boolean isLive) {
        mRoom = room;
        mIsLiveTimeline = isLive;
        mInitialEventId = null;
        mState.roomId = room.getRoomId();
    }

    /**
     * A timeline on a room that the store keeps, read back from its newest event.
     */
    public EventTimeline(MXDataHandler dataHandler, String roomId) {
        this(dataHandler, roomId, null);
    }

    /**
     * A timeline opened on an event: resetPaginationAroundInitialEvent loads it.
     */
    public EventTimeline(MXDataHandler dataHandler, String roomId, String eventId) {
        Room room = dataHandler.getStore().getRoom(roomId);
        if (room == null) {
            room = new Room(dataHandler, dataHandler.getStore(), roomId);
        }
        mRoom = room;
        mIsLiveTimeline = false;
        mInitialEventId = eventId;
        mState = room.getState().deepCopy();
        mState.roomId = roomId;
    }

    public Room getRoom() {
        return mRoom;
    }

    public boolean isLiveTimeline() {
        return mIsLiveTimeline;
    }

    public String getInitialEventId() {
        return mInitialEventId;
    }

    public RoomState getState() {
        return mState;
    }

    public void setState(RoomState state) {
        mState = state;
    }

    public boolean canBackPaginate() {
        return mCanBackPaginate;
    }

    /**
     * True once a forward pagination has reached the newest event on the server.
     */
    public boolean hasReachedHomeServerForwardsPaginationEnd() {
        return mHasReachedHomeServerForwardsPaginationEnd;
    }

    public boolean isPaginating() {
        return mIsPaginating;
    }

    public void addEventTimelineListener(EventTimelineListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeEventTimelineListener(EventTimelineListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private void onEvent(Event event, Direction direction, RoomState roomState) {
        List<EventTimelineListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (EventTimelineListener listener : listeners) {
            listener.onEvent(event, direction, roomState);
        }
    }

    /**
     * Delivers an older event, then winds the back state to before it when it changed the state. A
     * member event gets the state before it, as handleLiveEvent gives it. Each rewind works on a
     * copy, so the events delivered before keep the state they were given.
     */
    private void onBackEvent(Event event) {
        RoomState after = mBackState;
        if (event.stateKey != null) {
            Event previous = new Event();
            previous.type = event.type;
            previous.stateKey = event.stateKey;
            JsonObject content = event.getPrevContentAsJsonObject();
            previous.content = content == null ? new JsonObject() : content;
            mBackState = mBackState.deepCopy();
            mBackState.applyState(previous);
        }
        onEvent(event, Direction.BACKWARDS, Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type) ? mBackState : after);
    }

    /**
     * Starts the back pagination again from the newest stored event (live timeline).
     */
    public void initHistory() {
        mRequestGeneration++;
        mIsPaginating = false;
        mCanBackPaginate = true;
        mBackState = mState.deepCopy();
        IMXStore store = mRoom.getStore();
        Collection<Event> events = store.getRoomMessages(mRoom.getRoomId());
        mStoredEvents = events == null ? new ArrayList<>() : new ArrayList<>(events);
        mBackToken = store.getBackToken(mRoom.getRoomId());
    }

    /**
     * Applies a live event: its state change, then the listeners.
     */
    public void handleLiveEvent(Event event) {
        RoomState state = mState;
        if (event.stateKey != null) {
            // the listeners get the state before the change for a member event, as a row shows it
            state = mState.deepCopy();
            mState.applyState(event);
        }
        onEvent(event, Direction.FORWARDS, Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type) ? state : mState);
    }

    public boolean backPaginate(ApiCallback<Integer> callback) {
        return backPaginate(DEFAULT_LIMIT, callback);
    }

    /**
     * Delivers up to count older events backwards: first the stored ones, then the server's.
     *
     * @return false when a pagination is running or nothing is left
     */
    public boolean backPaginate(final int count, final ApiCallback<Integer> callback) {
        if (mIsPaginating || !mCanBackPaginate) {
            return false;
        }
        if (mBackState == null) {
            if (mIsLiveTimeline) {
                initHistory();
            } else {
                mBackState = mState.deepCopy();
            }
        }
        mIsPaginating = true;

        if (mStoredEvents != null && !mStoredEvents.isEmpty()) {
            int from = Math.max(0, mStoredEvents.size() - count);
            final int storedGeneration = mRequestGeneration;
            final List<Event> page = new ArrayList<>(mStoredEvents.subList(from, mStoredEvents.size()));
            mUiHandler.post(() -> {
                if (storedGeneration != mRequestGeneration) {
                    return;
                }
                mStoredEvents.subList(from, mStoredEvents.size()).clear();
                mIsPaginating = false;
                for (int i = page.size() - 1; i >= 0; i--) {
                    onBackEvent(page.get(i));
                }
                if (callback != null) {
                    callback.onSuccess(page.size());
                }
            });
            return true;
        }

        if (mBackToken == null && mIsLiveTimeline && mRoom.getStore().getRoomMessages(mRoom.getRoomId()) != null
                && !mRoom.getStore().getRoomMessages(mRoom.getRoomId()).isEmpty()) {
            // the stored events reach the start of the room
            mIsPaginating = false;
            mCanBackPaginate = false;
            return false;
        }

        final int generation = mRequestGeneration;
        mRoom.getDataHandler().getDataRetriever().getRoomsRestClient().getRoomMessagesFrom(mRoom.getRoomId(), mBackToken, Direction.BACKWARDS, count,
                new PaginationCallback(generation, callback) {
                    @Override
                    public void onSuccess(TokensChunkEvents response) {
                        if (generation != mRequestGeneration) {
                            return;
                        }
                        mIsPaginating = false;
                        List<Event> events = response.chunk == null ? new ArrayList<>() : response.chunk;
                        if (events.isEmpty() || TextUtils.equals(response.end, mBackToken)) {
                            mCanBackPaginate = false;
                        }
                        mBackToken = response.end;

                        // the answer is newest first; the store and the gap check want the oldest first
                        List<Event> ascending = new ArrayList<>(events);
                        Collections.reverse(ascending);
                        for (Event event : ascending) {
                            event.roomId = mRoom.getRoomId();
                        }
                        if (mIsLiveTimeline) {
                            mRoom.getStore().storeEarlierRoomEvents(mRoom.getRoomId(), ascending, mBackToken);
                            mRoom.getStore().commit();
                        }
                        EventReporter.checkMissEvent(ascending);
                        for (Event event : events) {
                            onBackEvent(event);
                        }
                        if (callback != null) {
                            callback.onSuccess(events.size());
                        }
                    }
                });
        return true;
    }

    /**
     * Delivers newer events forwards (a timeline opened on an event).
     *
     * @return false on the live timeline, while a pagination runs or when the end is reached
     */
    public boolean forwardPaginate(final ApiCallback<Integer> callback) {
        if (mIsLiveTimeline || mIsPaginating || mForwardToken == null) {
            return false;
        }
        mIsPaginating = true;
        final int generation = mRequestGeneration;
        mRoom.getDataHandler().getDataRetriever().getRoomsRestClient().getRoomMessagesFrom(mRoom.getRoomId(), mForwardToken, Direction.FORWARDS, DEFAULT_LIMIT,
                new PaginationCallback(generation, callback) {
                    @Override
                    public void onSuccess(TokensChunkEvents response) {
                        if (generation != mRequestGeneration) {
                            return;
                        }
                        mIsPaginating = false;
                        List<Event> events = response.chunk == null ? new ArrayList<>() : response.chunk;
                        mForwardToken = (events.isEmpty() || TextUtils.equals(response.end, mForwardToken)) ? null : response.end;
                        mHasReachedHomeServerForwardsPaginationEnd = mForwardToken == null;
                        for (Event event : events) {
                            event.roomId = mRoom.getRoomId();
                            if (event.stateKey != null) {
                                mState.applyState(event);
                            }
                            onEvent(event, Direction.FORWARDS, mState);
                        }
                        if (callback != null) {
                            callback.onSuccess(events.size());
                        }
                    }
                });
        return true;
    }

    /**
     * Loads the initial event with up to limit events around it.
     */
    public void resetPaginationAroundInitialEvent(int limit, final ApiCallback<Void> callback) {
        mRequestGeneration++;
        final int generation = mRequestGeneration;
        mIsPaginating = true;
        mCanBackPaginate = true;
        mRoom.getDataHandler().getDataRetriever().getRoomsRestClient().getContextOfEvent(mRoom.getRoomId(), mInitialEventId, limit,
                new ApiCallback<EventContext>() {
                    @Override
                    public void onSuccess(EventContext context) {
                        if (generation != mRequestGeneration) {
                            return;
                        }
                        mIsPaginating = false;
                        RoomState state = new RoomState();
                        state.roomId = mRoom.getRoomId();
                        if (context.state != null) {
                            for (Event event : context.state) {
                                state.applyState(event);
                            }
                        }
                        mState = state;
                        mBackState = state.deepCopy();
                        mBackToken = context.start;
                        mForwardToken = context.end;
                        if (context.events_before != null) {
                            for (Event event : context.events_before) {
                                event.roomId = mRoom.getRoomId();
                                onBackEvent(event);
                            }
                        }
                        context.event.roomId = mRoom.getRoomId();
                        onEvent(context.event, Direction.FORWARDS, mState);
                        if (context.events_after != null) {
                            for (Event event : context.events_after) {
                                event.roomId = mRoom.getRoomId();
                                onEvent(event, Direction.FORWARDS, mState);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        mIsPaginating = false;
                        if (callback != null) {
                            callback.onNetworkError(e);
                        }
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        mIsPaginating = false;
                        if (callback != null) {
                            callback.onMatrixError(e);
                        }
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        mIsPaginating = false;
                        if (callback != null) {
                            callback.onUnexpectedError(e);
                        }
                    }
                });
    }

    /**
     * Drops the answer of the running pagination.
     */
    public void cancelPaginationRequest() {
        mRequestGeneration++;
        mIsPaginating = false;
    }

    /**
     * Passes the errors of a pagination on and ends it.
     */
    private abstract class PaginationCallback implements ApiCallback<TokensChunkEvents> {
        private final int mGeneration;
        private final ApiCallback<Integer> mCallback;

        PaginationCallback(int generation, ApiCallback<Integer> callback) {
            mGeneration = generation;
            mCallback = callback;
        }

        @Override
        public void onNetworkError(Exception e) {
            if (mGeneration == mRequestGeneration) {
                mIsPaginating = false;
                if (mCallback != null) {
                    mCallback.onNetworkError(e);
                }
            }
        }

        @Override
        public void onMatrixError(MatrixError e) {
            if (mGeneration == mRequestGeneration) {
                mIsPaginating = false;
                if (mCallback != null) {
                    mCallback.onMatrixError(e);
                }
            }
        }

        @Override
        public void onUnexpectedError(Exception e) {
            if (mGeneration == mRequestGeneration) {
                mIsPaginating = false;
                if (mCallback != null) {
                    mCallback.onUnexpectedError(e);
                }
            }
        }
    }
}
