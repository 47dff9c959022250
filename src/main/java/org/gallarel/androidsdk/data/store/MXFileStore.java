/*
 * Keeps a session's sync data in in-memory maps guarded by the store's own lock (users by the lock
 * of their own map) and mirrors it to JSON files written on one background thread. open() loads
 * the files on that thread, then on the main thread marks the store ready and calls the listeners,
 * reporting corruption first when loading threw. The store and remove methods only change memory
 * and mark rooms, users or metadata dirty. commit() snapshots the dirty parts into JSON under the
 * lock and posts the file work, so files are written in the order of the commits, and it does
 * nothing until open has finished.
 */
package org.gallarel.androidsdk.data.store;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomSummary;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.ReceiptData;
import org.gallarel.androidsdk.rest.model.TokensChunkEvents;
import org.gallarel.androidsdk.rest.model.User;
import org.gallarel.androidsdk.util.Log;

/**
 * A store kept in memory and written to files: one folder per user under
 * files/MXFileStore/, with a metadata file (sync token), a users file and one file per room
 * (state, events, back token, account data, receipts and summary).
 */
public class MXFileStore implements IMXStore {
    private static final String LOG_TAG = MXFileStore.class.getSimpleName();

    /**
     * Written into the metadata file; load deletes the whole folder when the stored number differs
     * from this one.
     */
    private static final int STORE_VERSION = 1;

    // the number of events a room file keeps
    private static final int MAX_STORED_EVENTS_PER_ROOM = 500;

    /**
     * Names inside the per-user folder; each room file sits in the rooms subfolder under the
     * URL-encoded room id, with a ".tmp" sibling used while it is being written.
     */
    private static final String META_FILE = "meta";
    private static final String USERS_FILE = "users";
    private static final String ROOMS_FOLDER = "rooms";

    /**
     * Names the folder, must match the "userId" of the metadata on load, and is the user dropped
     * by getEventReceipts when excludeSelf is set.
     */
    private final String mUserId;
    private final File mStoreFolder;
    private final File mRoomsFolder;

    // events are written without their failure objects
    private final Gson mGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Any field whose declared type is Throwable or a subclass is skipped, both when
            // writing and when reading events, receipts and users.
            return Throwable.class.isAssignableFrom(f.getDeclaredClass());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /**
     * Handed to each Room that loadRoom rebuilds, so it must be set before open for loaded rooms
     * to get it.
     */
    private MXDataHandler mDataHandler;
    private final List<IMXStoreListener> mListeners = new ArrayList<>();

    /**
     * Created on first use by getFileHandler and dropped by close; a call after close starts a new
     * thread.
     */
    private HandlerThread mThread;
    private Handler mFileHandler;
    /**
     * open posts its state change and listener calls here, so listeners always run on the main
     * thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so isReady, isCorrupted and commit can read them without the lock; mIsOpening is
     * only read and written under the store lock.
     */
    private volatile boolean mIsReady = false;
    private volatile boolean mIsCorrupted = false;
    private boolean mIsOpening = false;

    private String mEventStreamToken;
    /**
     * Set by setEventStreamToken; makes commit write even when no room or user is dirty.
     */
    private boolean mIsMetaDirty = false;

    /**
     * Insertion order is kept, so getRooms and getSummaries list rooms in the order they were
     * first put; replacing a room keeps its place.
     */
    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private final Map<String, RoomSummary> mSummaries = new LinkedHashMap<>();
    /**
     * Guarded by its own monitor rather than the store lock; mAreUsersDirty, though, is only
     * changed under the store lock.
     */
    private final Map<String, User> mUsers = new HashMap<>();
    private boolean mAreUsersDirty = false;
    // room id -> event id -> event, oldest first
    private final Map<String, LinkedHashMap<String, Event>> mRoomEvents = new HashMap<>();
    /**
     * Server token to paginate back past the oldest stored event of a room; it may be null.
     */
    private final Map<String, String> mRoomBackTokens = new HashMap<>();
    // room id -> user id -> receipt
    private final Map<String, Map<String, ReceiptData>> mReceipts = new HashMap<>();

    // the rooms to write, and the rooms whose files to delete, at the next commit
    private final Set<String> mDirtyRoomIds = new HashSet<>();
    /**
     * A room id is in at most one of the two sets: storeRoom removes it from the deleted set and
     * deleteRoom removes it from the dirty set.
     */
    private final Set<String> mDeletedRoomIds = new HashSet<>();

    /**
     * Only computes paths, nothing is read until open; the folder is filesDir/MXFileStore/<encoded
     * user id>, so each account has its own files.
     */
    public MXFileStore(HomeServerConnectionConfig hsConfig, Context context) {
        mUserId = hsConfig.getCredentials().userId;
        mStoreFolder = new File(new File(context.getApplicationContext().getFilesDir(), "MXFileStore"), encode(mUserId));
        mRoomsFolder = new File(mStoreFolder, ROOMS_FOLDER);
    }

    /**
     * URL-encoding makes an id usable as a file name, e.g. "!abc:example.org" becomes
     * "%21abc%3Aexample.org"; if encoding throws, the hash code is used, which decode cannot turn
     * back into the id.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }

    /**
     * Turns a room file name back into its room id in load; if decoding throws, the name is
     * returned as it is.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Synchronized so that two first callers still create only one thread and handler.
     */
    private synchronized Handler getFileHandler() {
        if (mFileHandler == null) {
            mThread = new HandlerThread("MXFileStoreBackgroundThread_" + mUserId);
            mThread.start();
            mFileHandler = new Handler(mThread.getLooper());
        }
        return mFileHandler;
    }

    @Override
    public void setDataHandler(MXDataHandler dataHandler) {
        mDataHandler = dataHandler;
    }

    @Override
    public void addMXStoreListener(IMXStoreListener listener) {
        // Null and an already added listener are ignored; the list has its own lock so adding
        // never waits for the store lock.
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void open() {
        synchronized (this) {
            // A second open while loading or after loading returns at once, so the files are never
            // loaded twice.
            if (mIsReady || mIsOpening) {
                return;
            }
            mIsOpening = true;
        }
        // Posted to the file thread, so loading runs after any file work already queued there.
        getFileHandler().post(() -> {
            String error = null;
            try {
                load();
            } catch (Throwable e) {
                Log.e(LOG_TAG, "open failed", e);
                error = e.getMessage();
                clearMemory();
                deleteRecursive(mStoreFolder);
            }
            final String description = error;
            // The flags change on the main thread, just before the callbacks, so a listener sees
            // isReady() true.
            mUiHandler.post(() -> {
                synchronized (MXFileStore.this) {
                    mIsOpening = false;
                    mIsReady = true;
                    mIsCorrupted = description != null;
                }
                List<IMXStoreListener> listeners;
                synchronized (mListeners) {
                    // The copy lets a listener add listeners during its callback without breaking
                    // the loop.
                    listeners = new ArrayList<>(mListeners);
                }
                for (IMXStoreListener listener : listeners) {
                    // After a failed load each listener gets onStoreCorrupted before onStoreReady.
                    if (description != null) {
                        listener.onStoreCorrupted(mUserId, description);
                    }
                    listener.onStoreReady(mUserId);
                }
            });
        });
    }

    /**
     * Reads the files; a file of another version or another user is dropped.
     */
    private void load() throws Exception {
        File meta = new File(mStoreFolder, META_FILE);
        // No metadata file means a new store: load returns with everything empty and open reports
        // ready without corruption.
        if (!meta.exists()) {
            return;
        }
        JsonObject metaJson = readJson(meta).getAsJsonObject();
        // Another version or user wipes the folder and leaves the store empty without corruption;
        // a metadata file lacking "version" or "userId" makes get return null and the call throw,
        // which open treats as corruption.
        if (metaJson.get("version").getAsInt() != STORE_VERSION || !TextUtils.equals(metaJson.get("userId").getAsString(), mUserId)) {
            deleteRecursive(mStoreFolder);
            return;
        }
        // An absent token leaves mEventStreamToken null.
        mEventStreamToken = metaJson.has("eventStreamToken") ? metaJson.get("eventStreamToken").getAsString() : null;

        File users = new File(mStoreFolder, USERS_FILE);
        if (users.exists()) {
            // The users file is a JSON array of User objects, keyed here by user_id; a repeated id
            // keeps the last one.
            for (JsonElement element : readJson(users).getAsJsonArray()) {
                User user = mGson.fromJson(element, User.class);
                synchronized (mUsers) {
                    mUsers.put(user.user_id, user);
                }
            }
        }

        File[] roomFiles = mRoomsFolder.listFiles();
        if (roomFiles != null) {
            for (File roomFile : roomFiles) {
                // A ".tmp" file is what an interrupted writeJson leaves; skipping it keeps
                // half-written content from being parsed, while the last complete file of that
                // room is still loaded.
                if (roomFile.getName().endsWith(".tmp")) {
                    continue;
                }
                loadRoom(decode(roomFile.getName()), readJson(roomFile).getAsJsonObject());
            }
        }
    }

    /**
     * The "state", "accountData", "events" and "receipts" arrays are required: a missing one makes
     * getAsJsonArray return null and the loop throw, which fails the load. State events are
     * applied to the new room in file order.
     */
    private void loadRoom(String roomId, JsonObject json) {
        Room room = new Room(mDataHandler, this, roomId);
        for (JsonElement element : json.getAsJsonArray("state")) {
            room.getState().applyState(eventFromJson(element));
        }
        for (JsonElement element : json.getAsJsonArray("accountData")) {
            room.handleAccountDataEvent(eventFromJson(element));
        }
        String backToken = json.has("token") ? json.get("token").getAsString() : null;
        // The back token is also put on the room state, besides mRoomBackTokens.
        room.getState().token = backToken;

        LinkedHashMap<String, Event> events = new LinkedHashMap<>();
        // Events stay in file order, oldest first; an id seen twice keeps its first place but the
        // later value.
        for (JsonElement element : json.getAsJsonArray("events")) {
            Event event = eventFromJson(element);
            events.put(event.eventId, event);
        }
        Map<String, ReceiptData> receipts = new HashMap<>();
        for (JsonElement element : json.getAsJsonArray("receipts")) {
            ReceiptData receipt = mGson.fromJson(element, ReceiptData.class);
            receipts.put(receipt.userId, receipt);
        }

        // The room and its events, token and receipts are put under one hold of the lock, so other
        // threads never see the room without its timeline.
        synchronized (this) {
            mRooms.put(roomId, room);
            mRoomEvents.put(roomId, events);
            mRoomBackTokens.put(roomId, backToken);
            mReceipts.put(roomId, receipts);
        }

        if (json.has("summary")) {
            JsonObject summaryJson = json.getAsJsonObject("summary");
            RoomSummary summary = new RoomSummary(roomId, mUserId);
            // The latest event is found by id among the loaded events; if it was trimmed from the
            // file it is null here.
            Event latest = summaryJson.has("latestEventId") ? events.get(summaryJson.get("latestEventId").getAsString()) : null;
            summary.setLatestReceivedEvent(latest, room.getState().deepCopy());
            // isInvited and the three counts are required and throw when absent; the other keys
            // are optional and read as null.
            summary.setIsInvited(summaryJson.get("isInvited").getAsBoolean());
            summary.setInviterUserId(summaryJson.has("inviterUserId") ? summaryJson.get("inviterUserId").getAsString() : null);
            summary.setReadReceiptEventId(summaryJson.has("readReceiptEventId") ? summaryJson.get("readReceiptEventId").getAsString() : null);
            summary.setReadMarkerEventId(summaryJson.has("readMarkerEventId") ? summaryJson.get("readMarkerEventId").getAsString() : null);
            summary.setUnreadEventsCount(summaryJson.get("unreadEventsCount").getAsInt());
            summary.setNotificationCount(summaryJson.get("notificationCount").getAsInt());
            summary.setHighlightCount(summaryJson.get("highlightCount").getAsInt());
            Set<String> tags = new HashSet<>();
            for (JsonElement tag : summaryJson.getAsJsonArray("tags")) {
                tags.add(tag.getAsString());
            }
            summary.setRoomTags(tags);
            synchronized (this) {
                mSummaries.put(roomId, summary);
            }
        }
    }

    /**
     * Writes an event with its sent state, which is transient in Event.
     */
    private JsonElement eventToJson(Event event) {
        // The sent state is added by hand because Gson leaves it out; a null state is written as
        // SENT.
        JsonObject json = mGson.toJsonTree(event).getAsJsonObject();
        json.addProperty("sent_state", event.mSentState == null ? Event.SentState.SENT.name() : event.mSentState.name());
        return json;
    }

    private JsonArray eventsToJson(Collection<Event> events) {
        JsonArray array = new JsonArray();
        for (Event event : events) {
            array.add(eventToJson(event));
        }
        return array;
    }

    private Event eventFromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        Event event = mGson.fromJson(json, Event.class);
        // An event without "sent_state" reads as SENT; an unknown name makes valueOf throw and
        // fails the load.
        event.mSentState = json.has("sent_state") ? Event.SentState.valueOf(json.get("sent_state").getAsString()) : Event.SentState.SENT;
        return event;
    }

    private JsonElement readJson(File file) throws Exception {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Parses the whole file; malformed JSON throws to load, which open treats as
            // corruption.
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * Writes file.tmp and then renames it over the target, so a crash while writing leaves the old
     * file plus a .tmp that load skips. Errors are only logged: commit has already cleared the
     * dirty marks, so the data is written again only when it is marked dirty again.
     */
    private void writeJson(File file, JsonElement json) {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                mGson.toJson(json, writer);
            }
            if (!tmp.renameTo(file)) {
                Log.e(LOG_TAG, "cannot write " + file.getName());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot write " + file.getName(), e);
        }
    }

    /**
     * Depth first, because File.delete fails on a non-empty folder; listFiles gives null for a
     * plain or missing file, which ends the recursion, and failed deletes are ignored.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Builds the file content of a room from memory (called under the store lock).
     */
    private JsonObject roomToJson(String roomId) {
        // The room must be in mRooms, which commit checks; storeRoom and loadRoom, the only places
        // that put rooms, also create its events map, so the lookup below finds one for a room
        // that is still stored.
        Room room = mRooms.get(roomId);
        JsonObject json = new JsonObject();
        String backToken = mRoomBackTokens.get(roomId);
        if (backToken != null) {
            json.addProperty("token", backToken);
        }
        json.add("state", eventsToJson(room.getState().getStateEvents()));
        json.add("accountData", eventsToJson(room.getAccountDataEvents()));

        List<Event> events = new ArrayList<>();
        for (Event event : mRoomEvents.get(roomId).values()) {
            // Only sent events and events that failed to send are written; events in any other
            // state stay in memory only.
            if (event.mSentState == Event.SentState.SENT || event.mSentState == Event.SentState.UNDELIVERABLE
                    || event.mSentState == Event.SentState.FAILED_UNKNOWN_DEVICES) {
                events.add(event);
            }
        }
        // E.g. 620 events to write keep the last 500 (positions 120 to 619); the back token is
        // dropped because it points before position 0, which is no longer in the file.
        if (events.size() > MAX_STORED_EVENTS_PER_ROOM) {
            events = events.subList(events.size() - MAX_STORED_EVENTS_PER_ROOM, events.size());
            json.remove("token");
        }
        json.add("events", eventsToJson(events));
        Map<String, ReceiptData> receipts = mReceipts.get(roomId);
        // Receipts are written as an array of their values; a room without any gets an empty
        // array, so loadRoom still finds the key.
        json.add("receipts", mGson.toJsonTree(receipts == null ? new ArrayList<>() : new ArrayList<>(receipts.values())));

        RoomSummary summary = mSummaries.get(roomId);
        if (summary != null) {
            JsonObject summaryJson = new JsonObject();
            // Only the id is written; loadRoom finds the event again among the room's stored
            // events.
            if (summary.getLatestReceivedEvent() != null) {
                summaryJson.addProperty("latestEventId", summary.getLatestReceivedEvent().eventId);
            }
            summaryJson.addProperty("isInvited", summary.isInvited());
            summaryJson.addProperty("inviterUserId", summary.getInviterUserId());
            summaryJson.addProperty("readReceiptEventId", summary.getReadReceiptEventId());
            summaryJson.addProperty("readMarkerEventId", summary.getReadMarkerEventId());
            summaryJson.addProperty("unreadEventsCount", summary.getUnreadEventsCount());
            summaryJson.addProperty("notificationCount", summary.getNotificationCount());
            summaryJson.addProperty("highlightCount", summary.getHighlightCount());
            JsonArray tags = new JsonArray();
            for (String tag : summary.getRoomTags()) {
                tags.add(tag);
            }
            summaryJson.add("tags", tags);
            json.add("summary", summaryJson);
        }
        return json;
    }

    @Override
    public void commit() {
        // Before open has finished nothing is written and the dirty marks stay for a later commit.
        if (!mIsReady) {
            return;
        }
        final Map<String, JsonObject> roomFiles = new HashMap<>();
        final Set<String> deletedRooms;
        final JsonObject meta;
        final JsonElement users;
        synchronized (this) {
            // Dirty ids of rooms not in mRooms, e.g. from an event stored for a room never stored,
            // are cleared without writing.
            for (String roomId : mDirtyRoomIds) {
                if (mRooms.containsKey(roomId)) {
                    roomFiles.put(roomId, roomToJson(roomId));
                }
            }
            mDirtyRoomIds.clear();
            deletedRooms = new HashSet<>(mDeletedRoomIds);
            mDeletedRoomIds.clear();
            // The metadata is rebuilt each time and written whenever anything else is.
            meta = new JsonObject();
            meta.addProperty("version", STORE_VERSION);
            meta.addProperty("userId", mUserId);
            meta.addProperty("eventStreamToken", mEventStreamToken);
            boolean writeMeta = mIsMetaDirty;
            mIsMetaDirty = false;
            // With nothing to write it returns here; all JSON is built under the lock, so the file
            // thread never reads the live maps.
            if (!writeMeta && roomFiles.isEmpty() && deletedRooms.isEmpty() && !mAreUsersDirty) {
                return;
            }
            // The users lock is taken inside the store lock here and in clearMemory; storeUser
            // releases it before taking the store lock, so the two are never taken in the other
            // order.
            synchronized (mUsers) {
                users = mAreUsersDirty ? mGson.toJsonTree(new ArrayList<>(mUsers.values())) : null;
            }
            mAreUsersDirty = false;
        }
        // On the file thread, deletions come first, then room files, the users file and the
        // metadata last.
        getFileHandler().post(() -> {
            for (String roomId : deletedRooms) {
                new File(mRoomsFolder, encode(roomId)).delete();
            }
            for (Map.Entry<String, JsonObject> entry : roomFiles.entrySet()) {
                writeJson(new File(mRoomsFolder, encode(entry.getKey())), entry.getValue());
            }
            if (users != null) {
                writeJson(new File(mStoreFolder, USERS_FILE), users);
            }
            writeJson(new File(mStoreFolder, META_FILE), meta);
        });
    }

    @Override
    public void close() {
        // The last commit is posted before quitSafely, which still runs the messages already due,
        // so it reaches the disk before the thread ends.
        commit();
        synchronized (this) {
            if (mThread != null) {
                mThread.quitSafely();
                mThread = null;
                mFileHandler = null;
            }
        }
    }

    /**
     * Empties every map and the token; the ready and corrupted flags are left as they are.
     */
    private synchronized void clearMemory() {
        mRooms.clear();
        mSummaries.clear();
        mRoomEvents.clear();
        mRoomBackTokens.clear();
        mReceipts.clear();
        mDirtyRoomIds.clear();
        mDeletedRoomIds.clear();
        mEventStreamToken = null;
        synchronized (mUsers) {
            mUsers.clear();
        }
    }

    @Override
    public void clear() {
        // Memory is emptied at once; the folder is deleted on the file thread after the writes
        // already queued there, so those are deleted too.
        clearMemory();
        getFileHandler().post(() -> deleteRecursive(mStoreFolder));
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public boolean isCorrupted() {
        return mIsCorrupted;
    }

    @Override
    public synchronized String getEventStreamToken() {
        return mEventStreamToken;
    }

    @Override
    public synchronized void setEventStreamToken(String token) {
        mEventStreamToken = token;
        mIsMetaDirty = true;
    }

    @Override
    public synchronized Collection<Room> getRooms() {
        return new ArrayList<>(mRooms.values());
    }

    @Override
    public synchronized Room getRoom(String roomId) {
        // A null id gives null without a lookup.
        return roomId == null ? null : mRooms.get(roomId);
    }

    @Override
    public synchronized void storeRoom(Room room) {
        // A new room gets an empty timeline so roomToJson finds one; storing a room again after
        // deleteRoom cancels the pending deletion of its file.
        String roomId = room.getRoomId();
        mRooms.put(roomId, room);
        if (!mRoomEvents.containsKey(roomId)) {
            mRoomEvents.put(roomId, new LinkedHashMap<>());
        }
        mDeletedRoomIds.remove(roomId);
        mDirtyRoomIds.add(roomId);
    }

    @Override
    public synchronized void deleteRoom(String roomId) {
        // Drops all data of the room; its file is deleted at the next commit and a pending write
        // of it is cancelled.
        mRooms.remove(roomId);
        mSummaries.remove(roomId);
        mRoomEvents.remove(roomId);
        mRoomBackTokens.remove(roomId);
        mReceipts.remove(roomId);
        mDirtyRoomIds.remove(roomId);
        mDeletedRoomIds.add(roomId);
    }

    @Override
    public synchronized Collection<RoomSummary> getSummaries() {
        return new ArrayList<>(mSummaries.values());
    }

    @Override
    public synchronized RoomSummary getSummary(String roomId) {
        return roomId == null ? null : mSummaries.get(roomId);
    }

    @Override
    public synchronized void storeSummary(RoomSummary summary) {
        // A summary without a room id is ignored; marking the room dirty writes it only if the
        // room itself is stored.
        if (summary != null && summary.getRoomId() != null) {
            mSummaries.put(summary.getRoomId(), summary);
            mDirtyRoomIds.add(summary.getRoomId());
        }
    }

    @Override
    public void flushSummary(RoomSummary summary) {
        // The summary goes to disk with its room file at the next commit, not at once.
        storeSummary(summary);
    }

    @Override
    public User getUser(String userId) {
        synchronized (mUsers) {
            return userId == null ? null : mUsers.get(userId);
        }
    }

    @Override
    public void storeUser(User user) {
        // Users without an id are ignored; any change rewrites the whole users file at the next
        // commit.
        if (user != null && user.user_id != null) {
            synchronized (mUsers) {
                mUsers.put(user.user_id, user);
            }
            synchronized (this) {
                mAreUsersDirty = true;
            }
        }
    }

    @Override
    public synchronized Event getEvent(String eventId, String roomId) {
        LinkedHashMap<String, Event> events = mRoomEvents.get(roomId);
        return (events == null || eventId == null) ? null : events.get(eventId);
    }

    @Override
    public synchronized void storeLiveRoomEvent(Event event) {
        if (event == null || event.roomId == null || event.eventId == null) {
            return;
        }
        // An event of a room not yet stored is still kept in memory; it is written only once that
        // room is stored.
        LinkedHashMap<String, Event> events = mRoomEvents.get(event.roomId);
        if (events == null) {
            events = new LinkedHashMap<>();
            mRoomEvents.put(event.roomId, events);
        }
        // replacing keeps the place of the event
        events.put(event.eventId, event);
        mDirtyRoomIds.add(event.roomId);
    }

    @Override
    public synchronized void storeEarlierRoomEvents(String roomId, List<Event> events, String backToken) {
        // Builds a new map with the given events first, in their order, skipping null ids and ids
        // already stored, then the stored ones: stored [c, d] plus given [a, b, c] gives [a, b, c,
        // d]. The back token is replaced even when no event is added.
        LinkedHashMap<String, Event> stored = mRoomEvents.get(roomId);
        LinkedHashMap<String, Event> merged = new LinkedHashMap<>();
        for (Event event : events) {
            if (event.eventId != null && (stored == null || !stored.containsKey(event.eventId))) {
                merged.put(event.eventId, event);
            }
        }
        if (stored != null) {
            merged.putAll(stored);
        }
        mRoomEvents.put(roomId, merged);
        mRoomBackTokens.put(roomId, backToken);
        mDirtyRoomIds.add(roomId);
    }

    @Override
    public synchronized void deleteEvent(Event event) {
        if (event == null) {
            return;
        }
        LinkedHashMap<String, Event> events = mRoomEvents.get(event.roomId);
        if (events != null) {
            // Removal by id comes first; when that finds nothing, the first stored value equal to
            // the event is removed.
            if (event.eventId == null || events.remove(event.eventId) == null) {
                // the event may have changed its id since it was stored
                events.values().remove(event);
            }
            mDirtyRoomIds.add(event.roomId);
        }
    }

    @Override
    public synchronized void deleteAllRoomMessages(String roomId) {
        // An empty map rather than a removal, so the room still has a timeline; the back token
        // goes with the events.
        mRoomEvents.put(roomId, new LinkedHashMap<>());
        mRoomBackTokens.remove(roomId);
        mDirtyRoomIds.add(roomId);
    }

    @Override
    public synchronized void flushRoomEvents(String roomId) {
        // Only a stored room is marked dirty; others are ignored.
        if (roomId != null && mRooms.containsKey(roomId)) {
            mDirtyRoomIds.add(roomId);
        }
    }

    @Override
    public synchronized Collection<Event> getRoomMessages(String roomId) {
        LinkedHashMap<String, Event> events = mRoomEvents.get(roomId);
        // A copy, so callers can iterate while events change; an unknown room gives null, not an
        // empty list.
        return events == null ? null : new ArrayList<>(events.values());
    }

    @Override
    public synchronized TokensChunkEvents getEarlierMessages(String roomId, String fromToken, int limit) {
        LinkedHashMap<String, Event> stored = mRoomEvents.get(roomId);
        if (stored == null) {
            return null;
        }
        List<Event> events = new ArrayList<>(stored.values());
        int end = events.size();
        // fromToken is the id of a stored event; end excludes it. An unknown or null token starts
        // from the newest event.
        if (fromToken != null && stored.containsKey(fromToken)) {
            end = events.indexOf(stored.get(fromToken));
        }
        // E.g. 10 events, fromToken at position 6 and limit 4: start 2, chunk holds positions 2 to
        // 5, and the end token is the id at position 2, which the next call then excludes.
        int start = Math.max(0, end - limit);
        TokensChunkEvents chunk = new TokensChunkEvents();
        chunk.chunk = new ArrayList<>(events.subList(start, end));
        chunk.start = fromToken;
        // past the first stored event, the back token of the server goes on
        chunk.end = start > 0 ? events.get(start).eventId : mRoomBackTokens.get(roomId);
        return chunk;
    }

    @Override
    public synchronized String getBackToken(String roomId) {
        return mRoomBackTokens.get(roomId);
    }

    /**
     * Keeps the timeline order, oldest first; an unknown room gives an empty list.
     */
    private synchronized List<Event> getEventsInState(String roomId, Event.SentState state) {
        List<Event> result = new ArrayList<>();
        LinkedHashMap<String, Event> events = mRoomEvents.get(roomId);
        if (events != null) {
            for (Event event : events.values()) {
                if (event.mSentState == state) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    @Override
    public List<Event> getUndeliverableEvents(String roomId) {
        return getEventsInState(roomId, Event.SentState.UNDELIVERABLE);
    }

    @Override
    public List<Event> getUnknownDeviceEvents(String roomId) {
        return getEventsInState(roomId, Event.SentState.FAILED_UNKNOWN_DEVICES);
    }

    @Override
    public synchronized boolean storeReceipt(ReceiptData receipt, String roomId) {
        Map<String, ReceiptData> receipts = mReceipts.get(roomId);
        if (receipts == null) {
            receipts = new HashMap<>();
            mReceipts.put(roomId, receipts);
        }
        ReceiptData current = receipts.get(receipt.userId);
        // The first receipt of a user is always stored. A receipt on the same event or with an
        // older timestamp is refused; an equal timestamp on another event replaces it, e.g. stored
        // 100 on e1, new 100 on e2 is stored, new 90 is refused.
        if (current != null && (TextUtils.equals(current.eventId, receipt.eventId) || current.originServerTs > receipt.originServerTs)) {
            return false;
        }
        receipts.put(receipt.userId, receipt);
        mDirtyRoomIds.add(roomId);
        return true;
    }

    @Override
    public synchronized ReceiptData getReceipt(String roomId, String userId) {
        Map<String, ReceiptData> receipts = mReceipts.get(roomId);
        return receipts == null ? null : receipts.get(userId);
    }

    @Override
    public synchronized List<ReceiptData> getEventReceipts(String roomId, String eventId, boolean excludeSelf, boolean sort) {
        List<ReceiptData> result = new ArrayList<>();
        Map<String, ReceiptData> receipts = mReceipts.get(roomId);
        if (receipts != null) {
            for (ReceiptData receipt : receipts.values()) {
                // Receipts match the event id exactly; when sort is set they are ordered newest
                // timestamp first.
                if (TextUtils.equals(receipt.eventId, eventId) && !(excludeSelf && TextUtils.equals(receipt.userId, mUserId))) {
                    result.add(receipt);
                }
            }
        }
        if (sort) {
            Collections.sort(result, (a, b) -> Long.compare(b.originServerTs, a.originServerTs));
        }
        return result;
    }

    @Override
    public synchronized boolean isEventRead(String roomId, String userId, String eventId) {
        // getReceipt takes the same lock, which is reentrant, so this call cannot block.
        ReceiptData receipt = getReceipt(roomId, userId);
        LinkedHashMap<String, Event> events = mRoomEvents.get(roomId);
        if (receipt == null || events == null) {
            return false;
        }
        if (TextUtils.equals(receipt.eventId, eventId)) {
            return true;
        }
        // read when the receipt is on a later event
        boolean found = false;
        // True only when the receipt's event comes after eventId in the stored timeline; a receipt
        // on an earlier event falls through to the timestamp check.
        for (String id : events.keySet()) {
            if (id.equals(eventId)) {
                found = true;
            } else if (found && id.equals(receipt.eventId)) {
                return true;
            }
        }
        Event event = events.get(eventId);
        // When the order cannot decide, e.g. the receipt's event is not stored, timestamps do: an
        // event at 450 with a receipt at 500 is read, and an event not stored is unread.
        return event != null && event.originServerTs <= receipt.originServerTs;
    }
}
