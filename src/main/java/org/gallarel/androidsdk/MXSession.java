/*
 * Ties one account's homeserver config to a set of REST clients, a data handler with its store, a
 * media cache, a drafts cache and a sync thread. The constructor builds every client from the
 * config. It then hands the rooms and profile clients and the caches to the data handler, and
 * registers a connectivity receiver on the application context. startEventStream waits for the
 * store to open before it starts the events thread, and may create the crypto module first. Room,
 * direct-chat, search and device calls go straight to the matching client. clear ends the session
 * once, tearing down the thread, the receiver, the handler, the store and the caches; logout runs
 * clear after the server answers, whatever the answer.
 */
package org.gallarel.androidsdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gallarel.androidsdk.crypto.MXCrypto;
import org.gallarel.androidsdk.data.MyUser;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.db.MXLatestChatMessageCache;
import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.network.NetworkConnectivityReceiver;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.ApiFailureCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.client.AccountDataRestClient;
import org.gallarel.androidsdk.rest.client.CryptoRestClient;
import org.gallarel.androidsdk.rest.client.EventsRestClient;
import org.gallarel.androidsdk.rest.client.LoginRestClient;
import org.gallarel.androidsdk.rest.client.ProfileRestClient;
import org.gallarel.androidsdk.rest.client.PushersRestClient;
import org.gallarel.androidsdk.rest.client.RoomsRestClient;
import org.gallarel.androidsdk.rest.model.CreateRoomResponse;
import org.gallarel.androidsdk.rest.model.RoomResponse;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse;
import org.gallarel.androidsdk.rest.model.search.ContextMoreSearchResponse;
import org.gallarel.androidsdk.rest.model.sync.DevicesListResponse;
import org.gallarel.androidsdk.sync.EventsThread;
import org.gallarel.androidsdk.util.BingRulesManager;
import org.gallarel.androidsdk.util.ContentManager;
import org.gallarel.androidsdk.util.Log;

/**
 * A user's session on a homeserver: its REST clients, its data handler and store, its media
 * cache and its sync loop.
 */
public class MXSession {
    private static final String LOG_TAG = MXSession.class.getSimpleName();

    /**
     * Taken from getApplicationContext in the constructor; the connectivity receiver is registered
     * on it there and unregistered from it in clear.
     */
    private final Context mAppContent;

    private final HomeServerConnectionConfig mHsConfig;

    private final MXDataHandler mDataHandler;

    private final EventsRestClient mEventsRestClient;
    private final RoomsRestClient mRoomsRestClient;
    private final ProfileRestClient mProfileRestClient;
    private final PushersRestClient mPushersRestClient;
    private final CryptoRestClient mCryptoRestClient;
    private final AccountDataRestClient mAccountDataRestClient;
    private final LoginRestClient mLoginRestClient;

    private final ContentManager mContentManager;
    private final MXMediasCache mMediasCache;
    private final MXLatestChatMessageCache mLatestChatMessageCache;

    /**
     * Created with the session, registered in the constructor and handed to every events thread
     * that startEventStream creates.
     */
    private final NetworkConnectivityReceiver mNetworkConnectivityReceiver = new NetworkConnectivityReceiver();

    /**
     * The running sync thread, or null before startEventStream and after stopEventStream; each
     * start creates a new thread.
     */
    private EventsThread mEventsThread;

    /**
     * Kept so that a thread started later gets the same callback.
     */
    private ApiFailureCallback mFailureCallback;

    private MXCrypto mCrypto;

    /**
     * Read only by startEventStream, so crypto is created when the stream starts, not when
     * enableCryptoWhenStarting is called.
     */
    private boolean mEnableCryptoWhenStarting = false;

    /**
     * Set to false once, by clear; after that startEventStream does nothing and clear returns at
     * once.
     */
    private boolean mIsAliveSession = true;

    /**
     * Builds a session.
     */
    public static class Builder {
        private final HomeServerConnectionConfig mHsConfig;
        private final MXDataHandler mDataHandler;
        private final Context mContext;

        public Builder(HomeServerConnectionConfig hsConfig, MXDataHandler dataHandler, Context context) {
            mHsConfig = hsConfig;
            mDataHandler = dataHandler;
            mContext = context;
        }

        public MXSession build() {
            return new MXSession(mHsConfig, mDataHandler, mContext);
        }
    }

    /**
     * Only Builder calls this.
     */
    private MXSession(HomeServerConnectionConfig hsConfig, MXDataHandler dataHandler, Context context) {
        mAppContent = context.getApplicationContext();
        mHsConfig = hsConfig;
        mDataHandler = dataHandler;

        mEventsRestClient = new EventsRestClient(hsConfig);
        mRoomsRestClient = new RoomsRestClient(hsConfig);
        mProfileRestClient = new ProfileRestClient(hsConfig);
        mPushersRestClient = new PushersRestClient(hsConfig);
        mCryptoRestClient = new CryptoRestClient(hsConfig);
        mAccountDataRestClient = new AccountDataRestClient(hsConfig);
        mLoginRestClient = new LoginRestClient(hsConfig);

        // The data handler fetches room data and profiles through these clients, so they are set
        // before any sync can start.
        mDataHandler.getDataRetriever().setRoomsRestClient(mRoomsRestClient);
        mDataHandler.setProfileRestClient(mProfileRestClient);
        mDataHandler.setPushRulesManager(new BingRulesManager(this));

        mContentManager = new ContentManager(hsConfig);
        // getMyUserId reads the config's credentials here, so both caches are keyed by the user id
        // known at build time, or by null if the config has no credentials yet.
        mMediasCache = new MXMediasCache(mContentManager, getMyUserId(), mAppContent);
        mDataHandler.setMediasCache(mMediasCache);
        mLatestChatMessageCache = new MXLatestChatMessageCache(getMyUserId());

        // checkNetworkConnection reads the current network state right away, before any broadcast
        // arrives.
        mAppContent.registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mNetworkConnectivityReceiver.checkNetworkConnection(mAppContent);
    }

    public Context getContext() {
        return mAppContent;
    }

    public HomeServerConnectionConfig getHomeServerConfig() {
        return mHsConfig;
    }

    public Credentials getCredentials() {
        return mHsConfig.getCredentials();
    }

    public String getMyUserId() {
        // Null when the config holds no credentials.
        return getCredentials() == null ? null : getCredentials().userId;
    }

    public MXDataHandler getDataHandler() {
        return mDataHandler;
    }

    public MyUser getMyUser() {
        return mDataHandler.getMyUser();
    }

    public EventsRestClient getEventsApiClient() {
        return mEventsRestClient;
    }

    public RoomsRestClient getRoomsApiClient() {
        return mRoomsRestClient;
    }

    public ProfileRestClient getProfileApiClient() {
        return mProfileRestClient;
    }

    public PushersRestClient getPushersRestClient() {
        return mPushersRestClient;
    }

    public CryptoRestClient getCryptoRestClient() {
        return mCryptoRestClient;
    }

    public ContentManager getContentManager() {
        return mContentManager;
    }

    public MXMediasCache getMediasCache() {
        return mMediasCache;
    }

    public MXLatestChatMessageCache getLatestChatMessageCache() {
        return mLatestChatMessageCache;
    }

    public NetworkConnectivityReceiver getNetworkConnectivityReceiver() {
        return mNetworkConnectivityReceiver;
    }

    public boolean isAlive() {
        return mIsAliveSession;
    }

    public void setFailureCallback(ApiFailureCallback failureCallback) {
        mFailureCallback = failureCallback;
        // A thread that is already running gets the new callback now; a thread started later gets
        // it from mFailureCallback in startEventStream.
        if (mEventsThread != null) {
            mEventsThread.setFailureCallback(failureCallback);
        }
    }

    // ---------------------------------------------------------------------------------------
    // crypto

    /**
     * Starts the crypto module with the next event stream.
     */
    public void enableCryptoWhenStarting() {
        mEnableCryptoWhenStarting = true;
    }

    public MXCrypto getCrypto() {
        return mCrypto;
    }

    /**
     * @return false: no end-to-end library is built in, so events and media go out unencrypted
     */
    public boolean isCryptoEnabled() {
        // True only when startEventStream has created the module and it has started.
        return mCrypto != null && mCrypto.isStarted();
    }

    // ---------------------------------------------------------------------------------------
    // event stream

    /**
     * Starts the sync loop once the store is ready.
     */
    public void startEventStream(final String initialToken) {
        // Does nothing after clear or while a thread is alive, so repeated calls start at most one
        // sync loop.
        if (!mIsAliveSession || (mEventsThread != null && mEventsThread.isAlive())) {
            return;
        }
        // Crypto is created at most once and is given to the data handler before the thread can
        // deliver any event.
        if (mEnableCryptoWhenStarting && mCrypto == null) {
            mCrypto = new MXCrypto(this);
            mDataHandler.setCrypto(mCrypto);
        }
        // The store is opened, and this method runs again from onStoreReady with the same token;
        // onStoreCorrupted does nothing, so no thread is started on that path.
        if (!mDataHandler.getStore().isReady()) {
            mDataHandler.getStore().addMXStoreListener(new org.gallarel.androidsdk.data.store.IMXStore.IMXStoreListener() {
                @Override
                public void onStoreReady(String accountId) {
                    startEventStream(initialToken);
                }

                @Override
                public void onStoreCorrupted(String accountId, String description) {
                }
            });
            mDataHandler.getStore().open();
            return;
        }
        // An explicit token wins; with null, the token saved in the store resumes the sync from
        // where it stopped.
        mEventsThread = new EventsThread(mAppContent, mEventsRestClient, mDataHandler, mNetworkConnectivityReceiver,
                initialToken != null ? initialToken : mDataHandler.getStore().getEventStreamToken());
        mEventsThread.setFailureCallback(mFailureCallback);
        mEventsThread.start();
    }

    public void stopEventStream() {
        if (mEventsThread != null) {
            // The field is nulled so that the isAlive check in startEventStream lets a later start
            // create a new thread.
            mEventsThread.kill();
            mEventsThread = null;
        }
    }

    public void pauseEventStream() {
        if (mEventsThread != null) {
            mEventsThread.pause();
        }
    }

    public void resumeEventStream() {
        if (mEventsThread != null) {
            mEventsThread.unpause();
        }
    }

    /**
     * Syncs now instead of waiting for the running long poll.
     */
    public void refreshEventStream() {
        if (mEventsThread != null) {
            mEventsThread.syncNow();
        }
    }

    // ---------------------------------------------------------------------------------------
    // rooms

    /**
     * Creates a private room.
     *
     * @param creationContent the m.room.create content (null for none)
     * @param callback        gets the id of the new room
     */
    public void createRoom(String name, JsonElement creationContent, ApiCallback<String> callback) {
        createRoom(name, creationContent, "private_chat", callback);
    }

    /**
     * Creates a public room.
     */
    public void createPublicRoom(String name, JsonElement creationContent, ApiCallback<String> callback) {
        createRoom(name, creationContent, "public_chat", callback);
    }

    /**
     * The preset decides the visibility: "public_chat" gives "public", and any other preset gives
     * "private". A null name or a null creation content is left out of the request.
     */
    private void createRoom(String name, JsonElement creationContent, String preset, final ApiCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        if (name != null) {
            params.put("name", name);
        }
        params.put("preset", preset);
        params.put("visibility", "public_chat".equals(preset) ? "public" : "private");
        if (creationContent != null) {
            params.put("creation_content", creationContent);
        }
        mRoomsRestClient.createRoom(params, new SimpleApiCallback<CreateRoomResponse>(callback) {
            @Override
            public void onSuccess(CreateRoomResponse response) {
                // the room is known before the sync brings it
                Room room = mDataHandler.getRoom(response.roomId, true);
                // Commits so the new room is written to the store at once.
                mDataHandler.getStore().commit();
                callback.onSuccess(room.getRoomId());
            }
        });
    }

    /**
     * Joins a room.
     *
     * @param callback gets the id of the room
     */
    public void joinRoom(final String roomIdOrAlias, final ApiCallback<String> callback) {
        mRoomsRestClient.joinRoom(roomIdOrAlias, new SimpleApiCallback<RoomResponse>(callback) {
            @Override
            public void onSuccess(RoomResponse response) {
                // When the answer carries no room id, the id or alias passed in is reported; for
                // example, joining alias "#x" with no roomId in the answer calls back with "#x".
                String roomId = response.roomId != null ? response.roomId : roomIdOrAlias;
                mDataHandler.getRoom(roomId, true);
                // Wakes the sync so the joined room's state and messages arrive without waiting
                // for the long poll.
                refreshEventStream();
                if (callback != null) {
                    callback.onSuccess(roomId);
                }
            }
        });
    }

    /**
     * Marks a room as a direct chat with a user in m.direct, or unmarks it.
     */
    public void toggleDirectChatRoom(String roomId, String userId, ApiCallback<Void> callback) {
        // Rebuilds the whole m.direct content from the handler's map, copying each list so the
        // handler's own lists are not changed.
        Map<String, List<String>> direct = new HashMap<>();
        boolean isDirect = false;
        for (Map.Entry<String, List<String>> entry : mDataHandler.getDirectChatRoomIdsMap().entrySet()) {
            List<String> roomIds = new ArrayList<>(entry.getValue());
            // The room is removed from every user's list it is in; a user left with no rooms is
            // dropped from the content.
            if (roomIds.remove(roomId)) {
                isDirect = true;
            }
            if (!roomIds.isEmpty()) {
                direct.put(entry.getKey(), roomIds);
            }
        }
        // A room is added only if it was in no list, and then under userId. For example, with
        // {u1:[r1,r2]}, toggling r1 gives {u1:[r2]}, while toggling r3 with u2 gives {u1:[r1,r2],
        // u2:[r3]}.
        if (!isDirect && userId != null) {
            List<String> roomIds = direct.get(userId);
            if (roomIds == null) {
                roomIds = new ArrayList<>();
                direct.put(userId, roomIds);
            }
            roomIds.add(roomId);
        }
        // Sends the whole rebuilt map, which replaces the m.direct account data on the server.
        mAccountDataRestClient.setAccountData(getMyUserId(), "m.direct", direct, callback);
    }

    // ---------------------------------------------------------------------------------------
    // search and devices

    public void advanceSearchMedias(String searchTerm, String roomId, String types, String nextBatch, ApiCallback<AdvanceSearchResponse> callback) {
        // Fixes senders to null and the page size to 10.
        mEventsRestClient.advanceSearchMedias(searchTerm, roomId, null, types, nextBatch, 10, callback);
    }

    public void advanceSearchMedias(String searchTerm, String roomId, String senders, String types, String nextBatch, int limit,
                                    ApiCallback<AdvanceSearchResponse> callback) {
        mEventsRestClient.advanceSearchMedias(searchTerm, roomId, senders, types, nextBatch, limit, callback);
    }

    public void contextMoreSearch(String roomId, String sinceId, String before, String after, int limit,
                                  ApiCallback<ContextMoreSearchResponse> callback) {
        mEventsRestClient.contextMoreSearch(roomId, sinceId, before, after, limit, callback);
    }

    public void cancelSearchMessagesByText() {
        mEventsRestClient.cancelSearchMessagesByText();
    }

    public void getDevicesList(ApiCallback<DevicesListResponse> callback) {
        mCryptoRestClient.getDevices(callback);
    }

    // ---------------------------------------------------------------------------------------
    // end

    /**
     * Stops the session and deletes what it keeps (store, media, drafts).
     */
    public void clear(Context context) {
        if (!mIsAliveSession) {
            return;
        }
        // The flag is set before the teardown, so a startEventStream call during it returns at
        // once.
        mIsAliveSession = false;
        stopEventStream();
        try {
            // Caught and logged so that a failed unregister does not stop the rest of the cleanup.
            mAppContent.unregisterReceiver(mNetworkConnectivityReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, "unregisterReceiver failed", e);
        }
        mDataHandler.clear();
        // The store is cleared before it is closed.
        mDataHandler.getStore().clear();
        mDataHandler.getStore().close();
        mMediasCache.clear();
        mLatestChatMessageCache.clearCache(context);
    }

    /**
     * Logs out on the server, then clears the session whatever the answer.
     */
    public void logout(final Context context, final ApiCallback<Void> callback, boolean clearCredentials) {
        // The sync is stopped before the request, so no events arrive while logging out.
        stopEventStream();
        mLoginRestClient.logout(new ApiCallback<Void>() {
            // Every outcome runs clear before the caller's callback, so the caller already sees a
            // dead session there.
            private void done() {
                clear(context);
            }

            @Override
            public void onSuccess(Void info) {
                done();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                done();
                if (callback != null) {
                    callback.onNetworkError(e);
                }
            }

            @Override
            public void onMatrixError(org.gallarel.androidsdk.rest.model.MatrixError e) {
                done();
                if (callback != null) {
                    callback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                done();
                if (callback != null) {
                    callback.onUnexpectedError(e);
                }
            }
        });
    }
}
