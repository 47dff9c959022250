/*
 * Manages the app's chat sessions. It builds sessions from stored login credentials, opens the
 * first one, starts a background event-stream service, and reports the outcome of initialization
 * to one pending callback and to a list of status observers. init(Context) must run before
 * initFinoChatSession or startSession; those check the license, then initSession builds the
 * sessions, attaches listeners, opens the store and starts dependent managers. The shared
 * live-event listener marks initialization done on the first ready signal. Index 0 of the session
 * list is the current session, and the LOG_TAG string is used as the lock for the list and the
 * init flag.
 */
package com.syvonix.finchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.components.content.ContextKt;
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient;
import com.syvonix.finochat.finsdkcore.client.IFinoLicenseService;
import com.syvonix.finochat.finsdkcore.model.FinoFeature;
import com.syvonix.finochat.repository.AppConfigManager;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.repository.ForegroundReporter;
import com.syvonix.finochat.repository.Preferences;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.repository.contacts.ContactManager;
import com.syvonix.finochat.repository.contacts.RemarkManager;
import com.syvonix.finochat.repository.crypto.CloudSecretManager;
import com.syvonix.finochat.repository.federation.FederationManager;
import com.syvonix.finochat.repository.login.LoginStorage;
import com.syvonix.finochat.repository.login.interfaces.ILoginStorage;
import com.syvonix.finochat.repository.login.listeners.ErrorListener;
import com.syvonix.finochat.repository.matrix.KeyRequestHandler;
import com.syvonix.finochat.repository.statistics.StatisticsManager;
import com.syvonix.finochat.repository.stock.StockManager;
import com.syvonix.finochat.repository.widgets.WidgetsManager;
import com.syvonix.finochat.rest.TokenManager;
import com.syvonix.finochat.sdk.FinoCallBack;
import com.syvonix.finochat.sdk.FinoChatOption;
import com.syvonix.finochat.sdk.RoomEventHandler;
import com.syvonix.finochat.services.AppType;
import com.syvonix.finochat.services.EventStreamService;
import com.syvonix.finochat.services.ICallsManager;
import com.syvonix.finochat.services.IPushManager;
import com.syvonix.finochat.services.ISessionManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.KtAppUtils;
import com.syvonix.finochat.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

import kotlin.collections.CollectionsKt;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXDataHandler;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.crypto.IncomingRoomKeyRequest;
import org.gallarel.androidsdk.crypto.IncomingRoomKeyRequestCancellation;
import org.gallarel.androidsdk.crypto.MXCrypto;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.data.store.MXFileStore;
import org.gallarel.androidsdk.db.MXLatestChatMessageCache;
import org.gallarel.androidsdk.db.MXMediasCache;
import org.gallarel.androidsdk.listeners.IMXNetworkEventListener;
import org.gallarel.androidsdk.listeners.MXEventListener;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.ApiFailureCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.ssl.UnrecognizedCertificateException;

/**
 * Holds all state in instance fields; mContext, mLoginStorage and mSessions stay null until init
 * runs, so every method that reads them needs init first.
 */
public class SessionManagerImpl implements ISessionManager {

    private static final String LOG_TAG = "SessionManagerImpl";

    private static final int MESSAGE_ON_PROGRESS = 201;
    private static final int MESSAGE_ON_SUCCESS = 200;
    private static final int MESSAGE_ON_ERROR = -200;
    private static final int MESSAGE_ON_INIT_ERROR = -201;

    /**
     * Set only by the first init call; later calls keep the first context.
     */
    private Context mContext = null;

    /**
     * Ordered list where index 0 is the current session used by getCurrentSession, the cache
     * getters and the network listener; writes are wrapped in the LOG_TAG lock.
     */
    private ArrayList<MXSession> mSessions;
    /**
     * Pending caller from initFinoChatSession; each path that reports to it sets it to null
     * afterwards, so it hears at most one success or error per init.
     */
    private FinoCallBack mCallback;
    /**
     * Created lazily by addInitStatusObserver; unlike mCallback, observers stay registered and
     * hear every init success, error and progress report.
     */
    private ArrayList<FinoCallBack<Void>> mInitStatusObservers;
    private ILoginStorage mLoginStorage;
    /**
     * Becomes true the first time onReady runs after an init; reset to false by init,
     * initFinoChatSession and clearSessions, and read under LOG_TAG.
     */
    private boolean mIsInitSuccess = false;

    /**
     * Three states, written only when the swan feature is on and the app type is retail: null
     * before the first ready signal, true once init succeeds, false after each processed live
     * chunk.
     */
    private Boolean misFirstLiveEventsChunkProcessed = null;

    /**
     * Shared by every session built in createSession; it forwards live events to contacts, widgets
     * and the room event handler, and drives init completion through onReady.
     */
    private final MXEventListener mLiveEventListener = new MXEventListener() {

        // Called on initial sync and after each processed live chunk. In the default branch the
        // first call reports success to mCallback and the observers, then starts push, badge
        // listeners, the login timestamp and launch statistics; later calls do nothing while
        // mIsInitSuccess stays true.
        private void onReady() {
            if (SessionKt.getFinoFeature().isSwan() && AppType.RETAIL.getValue().equals(ServiceFactory.getInstance().getOptions().getAppType())) {
                // Example trace: initial sync calls onReady with the flag null, so init runs and
                // sets it true; the next processed chunk then calls onReady, reports success to
                // mCallback and clears it, and the chunk handler sets the flag to false.
                if ((misFirstLiveEventsChunkProcessed != null) && misFirstLiveEventsChunkProcessed) {
                    if (mCallback != null) {
                        mCallback.onSuccess(null);
                    }
                    mCallback = null;
                }

                // The one-time setup here has the same steps as the default branch, but success is
                // not sent to mCallback in the same call; that happens on a later onReady.
                if (!mIsInitSuccess) {
                    onInitSuccess();
                    synchronized (LOG_TAG) {
                        mIsInitSuccess = true;
                        ServiceFactory.getInstance().getPushManager().initPushService(mContext);
                        ServiceFactory.getInstance().getBadgeManager().setListenersToSession();
                        Preferences.INSTANCE.setLoginTimestamp(System.currentTimeMillis());
                        StatisticsManager.INSTANCE.onAppLaunchComplete();
                    }
                    misFirstLiveEventsChunkProcessed = true;
                }
            } else {
                if (!mIsInitSuccess) {
                    // The callback is cleared before the observers are notified, so a repeat ready
                    // signal cannot report success to it twice.
                    if (mCallback != null) {
                        mCallback.onSuccess(null);
                    }
                    mCallback = null;
                    onInitSuccess();
                    // Flag write and service start share one LOG_TAG block, so
                    // isSessionInitSuccess reads either the old state or the state after push and
                    // badge setup begin.
                    synchronized (LOG_TAG) {
                        mIsInitSuccess = true;
                        IPushManager pushManager = ServiceFactory.getInstance().getPushManager();
                        if (pushManager != null) {
                            pushManager.initPushService(mContext);
                        }
                        ServiceFactory.getInstance().getBadgeManager().setListenersToSession();
                        Preferences.INSTANCE.setLoginTimestamp(System.currentTimeMillis());
                        StatisticsManager.INSTANCE.onAppLaunchComplete();
                    }
                }
            }
        }

        @Override
        public void onIgnoredUsersListUpdate() {
            super.onIgnoredUsersListUpdate();
        }

        @Override
        public void onDirectMessageChatRoomsListUpdate() {
            super.onDirectMessageChatRoomsListUpdate();
        }

        @Override
        public void onInitialSyncComplete(String toToken) {
            super.onInitialSyncComplete(toToken);
            ContactManager.INSTANCE.onInitialSyncComplete();
            onReady();
        }

        @Override
        public void onLiveEvent(Event event, RoomState roomState) {
            super.onLiveEvent(event, roomState);
            ContactManager.INSTANCE.onLiveEvent(event, roomState);
            WidgetsManager.getSharedInstance().onLiveEvent(getCurrentSession(), event);
            RoomEventHandler roomEventHandler = ServiceFactory.getInstance().getChatRoomManager().getRoomEventHandler();
            if (roomEventHandler != null) {
                roomEventHandler.onReceivedEvent(event, roomState);
            }
        }

        @Override
        public void onLiveEventsChunkProcessed(String fromToken, String toToken) {
            super.onLiveEventsChunkProcessed(fromToken, toToken);
            // onReady runs before the flag is reset, so in swan retail mode a ready call can only
            // see true when it comes after a ready call that set the flag and before any chunk has
            // reset it.
            onReady();
            if (SessionKt.getFinoFeature().isSwan() && AppType.RETAIL.getValue().equals(ServiceFactory.getInstance().getOptions().getAppType())) {
                misFirstLiveEventsChunkProcessed = false;
            }
        }
    };


    /**
     * On reconnection, restarts or refreshes the event stream for the user ids of all sessions; if
     * there are no sessions, nothing happens.
     */
    private final IMXNetworkEventListener mNetWorkEventListener = connected -> {
        if (connected) {
            startEventStreamService();
        }
    };

    /**
     * Registers only on the current session's connectivity receiver; when there is no current
     * session or the listener is null, it does nothing.
     */
    private void addNetworkEventListener(IMXNetworkEventListener listener) {
        MXSession currentSession = getCurrentSession();
        if (currentSession != null && listener != null) {
            currentSession.getNetworkConnectivityReceiver().addEventListener(listener);
        }
    }

    /**
     * String.matches treats appId as a regular expression that must match the whole package name,
     * so a dot in appId matches any character, and a pattern such as "com\\.example\\..*" accepts
     * every package under that prefix.
     */
    private boolean checkAppId(String appId) {
        String packageName = mContext.getPackageName();
        return packageName.matches(appId);
    }

    /**
     * Returns true once any alive session's store reports corruption; after that the remaining
     * sessions are not queried, and sessions that are not alive are skipped.
     */
    private boolean hasCorruptedStore() {
        boolean retVal = false;

        for (MXSession session : mSessions) {
            if (!retVal && session.isAlive()) {
                retVal = session.getDataHandler().getStore().isCorrupted();
            }
        }

        return retVal;
    }

    /**
     * Starts the managers that depend on an open session: token refresh (passed 0L), contact
     * refresh, remarks, foreground reporting, app config and federation. Cloud secrets start only
     * when the setting is on, and the stock manager only when its feature flag is set.
     */
    private void initAfterSessionStart(MXSession session) {
        // 初始化
        TokenManager.INSTANCE.initRefreshWork(0L);
        ContactManager.INSTANCE.refreshContact();
        RemarkManager.INSTANCE.init();
        if (SessionKt.getFinoOptions().getSettings().isCloudSecret){//是否开启业务服务器管理密钥
            CloudSecretManager.INSTANCE.init(session);
        }
        ForegroundReporter.INSTANCE.init(session);
        AppConfigManager.INSTANCE.fetchConfig();
        FederationManager.INSTANCE.load();
        if (SessionKt.getFinoFeature().isKeyboardStockPlugin()) {
            StockManager.INSTANCE.init();
        }
    }

    /**
     * Builds one session per distinct stored user id, opens only the first, and reports error code
     * 4 to mCallback when no credentials are stored.
     */
    private void initSession() {
        Log.d(LOG_TAG, "initSession mSession size is " + mSessions.size());

        if (mLoginStorage.getCredentialsList() != null
                && !mLoginStorage.getCredentialsList().isEmpty()) {
            // 有历史记录
            List<HomeServerConnectionConfig> credentialsList = mLoginStorage
                    .getCredentialsList();
            if (credentialsList == null || credentialsList.isEmpty()) {
                return;
            }

            ArrayList<String> matrixIds = new ArrayList<>();
            Log.d(LOG_TAG, "FinoSession: CredentialsList is not null");

            for (HomeServerConnectionConfig hs : credentialsList) {

                Credentials credentials = hs.getCredentials();

                if (credentials != null && !matrixIds.contains(credentials.userId)) {
                    synchronized (this) {
                        synchronized (LOG_TAG) {
                            // When the list is empty, getSession falls back to getCurrentSession,
                            // which builds sessions for all stored credentials; later ids are then
                            // found directly. Because the fallback can return another user's
                            // session, the user-id comparison below decides whether a new session
                            // is needed.
                            MXSession session = getSession(credentials.userId);

                            if (session == null || !TextUtils.equals(session.getMyUserId(), credentials.userId)) {
                                mSessions.add(createSession(hs));
                            }
                            Log.d(LOG_TAG, "initSession mSession add a new session");
                        }
                    }

                    matrixIds.add(credentials.userId);
                }
            }

            if (mSessions.isEmpty()) {
                return;
            }

            // Only this first session gets the listeners, failure callbacks and an opened store;
            // the others are passed to the stream service only by user id.
            MXSession session = mSessions.get(0);
            Log.d(LOG_TAG, "FinoSession: session is not null");

            // Listeners and callbacks are attached only while the initial sync is still pending.
            if (!session.getDataHandler().isInitialSyncComplete()) {
                session.getDataHandler().addListener(mLiveEventListener);
                session.getDataHandler().setRequestNetworkErrorListener(new MXDataHandler.RequestNetworkErrorListener() {
                    @Override
                    public void onConfigurationError(String matrixErrorCode) {
                        Activity activity = TaskManager.INSTANCE.currentActivity();
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (getCurrentSession() != null && matrixErrorCode.contains("UNKNOWN_TOKEN")) {
                                TokenManager.INSTANCE.showTokenInvalidDialog(true, "");
                            } else if (matrixErrorCode.contains("M_CLIENT_TYPE_KICK")) {
                                TokenManager.INSTANCE.showTokenInvalidDialog(false, matrixErrorCode.replace("M_CLIENT_TYPE_KICK_", ""));
                            }
                        }
                    }

                    @Override
                    public void onSSLCertificateError(UnrecognizedCertificateException exception) {
                    }
                });
                // Maps session failures to codes: 1 for server and unexpected errors, 2 for
                // network errors. The pending callback hears only the first failure, but observers
                // hear every one.
                session.setFailureCallback(new ApiFailureCallback() {
                    @Override
                    public void onMatrixError(MatrixError e) {
                        if (mCallback != null) {
                            mCallback.onError(1, e.getLocalizedMessage());
                            mCallback = null;
                        }
                        onInitError(1, e.getLocalizedMessage());
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        if (mCallback != null) {
                            mCallback.onError(2, e.getLocalizedMessage());
                            mCallback = null;
                        }
                        onInitError(2, e.getLocalizedMessage());
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        if (mCallback != null) {
                            mCallback.onError(1, e.getLocalizedMessage());
                            mCallback = null;
                        }
                        onInitError(1, e.getLocalizedMessage());
                    }
                });
                // Keeps the opened session's user id in the list handed to the stream service.
                if (!matrixIds.contains(session.getCredentials().userId)) {
                    matrixIds.add(session.getCredentials().userId);
                }
            }

            addNetworkEventListener(mNetWorkEventListener);

            // Order matters: the DB and network services start, then the store is opened, then the
            // stream service starts for all collected ids, and only after that do the dependent
            // managers start.
            DbService.INSTANCE.start();
            ServiceFactory.getInstance().getNetworkManager().start();

            Log.d(LOG_TAG, "FinoSession: begin to open session");
            session.getDataHandler().getStore().open();
            startEventStreamService(matrixIds);
            initAfterSessionStart(session);

        } else {
            // Observers are not told about this case; only the pending callback receives code 4.
            if (mCallback != null) {
                mCallback.onError(4, "No history token found in LoginStorage, please login new user.");
            }
        }
    }

    private boolean isInitStatusObserversEmpty() {
        return mInitStatusObservers == null || mInitStatusObservers.isEmpty();
    }

    /**
     * Like onInitSuccess and onProgress, it does nothing when no observers are registered and
     * otherwise notifies each observer in the order they were added.
     */
    private void onInitError(int code, String message) {
        if (isInitStatusObserversEmpty()) {
            return;
        }
        for (FinoCallBack<Void> observer : mInitStatusObservers) {
            observer.onError(code, message);
        }
    }

    private void onInitSuccess() {
        if (isInitStatusObserversEmpty()) {
            return;
        }
        for (FinoCallBack<Void> observer : mInitStatusObservers) {
            observer.onSuccess(null);
        }
    }

    private void onProgress(int progress, String message) {
        if (isInitStatusObserversEmpty()) {
            return;
        }
        for (FinoCallBack<Void> observer : mInitStatusObservers) {
            observer.onProgress(progress, message);
        }
    }

    /**
     * Mirrors addNetworkEventListener, so it only affects the current session's receiver.
     */
    private void removeNetworkEventListener(IMXNetworkEventListener listener) {
        MXSession currentSession = getCurrentSession();
        if (currentSession != null && listener != null) {
            currentSession.getNetworkConnectivityReceiver().removeEventListener(listener);
        }
    }

    private void removeSessionErrorListener(Activity activity) {
        // fromIterable without a scheduler runs the subscription on the calling thread, so every
        // alive session has its failure callback cleared before the method returns.
        Observable.fromIterable(getSessions())
                .filter(MXSession::isAlive)
                .subscribe(session -> {
                    session.setFailureCallback(null);
                });
    }

    private void setSessionErrorListener(Activity activity) {
        // Replaces each alive session's failure callback, including the init callback set by
        // initSession, with an ErrorListener.
        Observable.fromIterable(getSessions())
                .filter(MXSession::isAlive)
                .subscribe(session -> {
                    session.setFailureCallback(new ErrorListener());
                });
    }

    /**
     * Null is ignored; the same observer can be added twice and will then be notified twice.
     */
    @Override
    public void addInitStatusObserver(FinoCallBack<Void> observer) {
        if (observer == null) {
            return;
        }

        if (mInitStatusObservers == null) {
            mInitStatusObservers = new ArrayList<>();
        }

        mInitStatusObservers.add(observer);
    }

    @Override
    public synchronized void addSession(MXSession session) {
        // Credentials are stored before the session is appended; it goes at the end, so it becomes
        // current only if the list was empty.
        mLoginStorage.addCredential(session.getHomeServerConfig());
        synchronized (LOG_TAG) {
            mSessions.add(session);
        }
    }

    @Override
    public synchronized void clearSession(Context context, MXSession session, boolean calledByLogout) {
        // Passes a null callback, so the logout result is not reported to anyone.
        clearSession(context, session, null, calledByLogout);
    }

    @Override
    public synchronized void clearSessions(Context context, boolean calledByLogout) {
        clearSessions(context, null, calledByLogout);
    }

    /**
     * Creates a session backed by a file store, but does not open the store or start syncing.
     * credentials must be non-null because deviceId is read. Crypto is enabled only when a device
     * id exists. The extra listener registers the room-key request handlers once the initial sync
     * finishes, and only if crypto was set up.
     */
    @Override
    public MXSession createSession(HomeServerConnectionConfig hs) {
        MXFileStore store = new MXFileStore(hs, mContext);
        Credentials credentials = hs.getCredentials();

        MXDataHandler dataHandler = new MXDataHandler(store, credentials);
        MXSession session = new MXSession.Builder(hs, dataHandler, mContext).build();

        // has some device keys ?
        if (!TextUtils.isEmpty(credentials.deviceId)) {
            session.enableCryptoWhenStarting();
        }
        session.getDataHandler().addListener(mLiveEventListener);
        session.getDataHandler().addListener(new MXEventListener() {
            @Override
            public void onInitialSyncComplete(String toToken) {
                if (session.getCrypto() != null) {
                    session.getCrypto().addRoomKeysRequestListener(new MXCrypto.IRoomKeysRequestListener() {
                        @Override
                        public void onRoomKeyRequest(IncomingRoomKeyRequest request) {
                            KeyRequestHandler.getSharedInstance().handleKeyRequest(request);
                        }

                        @Override
                        public void onRoomKeyRequestCancellation(IncomingRoomKeyRequestCancellation request) {
                            KeyRequestHandler.getSharedInstance().handleKeyRequestCancellation(request);
                        }
                    });
                }
            }
        });

        return session;
    }

    @Override
    public Context getApplicationContext() {
        // Both context getters wrap the context saved by init with the language switch; neither
        // returns the argument given to any other method.
        return KtAppUtils.INSTANCE.switchLanguage(mContext);
    }

    @Override
    public Context getContext() {
        return KtAppUtils.INSTANCE.switchLanguage(mContext);
    }

    /**
     * Lazily builds sessions when the list is empty, skipping repeated user ids. For example,
     * stored credentials for u1, u2, u1 give two sessions, and u1's is returned. Returns null when
     * nothing is stored.
     */
    @Override
    public MXSession getCurrentSession() {
        if (!mSessions.isEmpty()) {
            return mSessions.get(0);
        }

        List<HomeServerConnectionConfig> credentialsList = mLoginStorage
                .getCredentialsList();
        if (credentialsList != null && !credentialsList.isEmpty()) {
            ArrayList<String> matrixIds = new ArrayList<>();
            for (HomeServerConnectionConfig hs : credentialsList) {
                Credentials credentials = hs.getCredentials();
                if (credentials != null && !matrixIds.contains(credentials.userId)) {
                    synchronized (LOG_TAG) {
                        mSessions.add(createSession(hs));
                    }
                    matrixIds.add(credentials.userId);
                }
            }
            return mSessions.get(0);
        }

        return null;
    }

    @Override
    public MXLatestChatMessageCache getDefaultLatestChatMessageCache() {
        ArrayList<MXSession> sessions = getSessions();
        // Both cache getters read from the session at index 0 and return null when there are no
        // sessions.
        return sessions.isEmpty() ? null : sessions.get(0).getLatestChatMessageCache();
    }

    @Override
    public ILoginStorage getLoginStorage() {
        return mLoginStorage;
    }

    @Override
    public MXMediasCache getMediaCache() {
        ArrayList<MXSession> sessions = getSessions();
        return sessions.isEmpty() ? null : sessions.get(0).getMediasCache();
    }

    /**
     * Throws NullPointerException for a null or empty id. When no session matches, it falls back
     * to getCurrentSession, so asking for u2 with only u1 loaded returns u1's session, or null if
     * nothing is stored.
     */
    @Override
    public MXSession getSession(String id) {
        synchronized (this) {
            if (TextUtils.isEmpty(id)) {
                throw new NullPointerException("UserId is NULL or EMPTY.");
            }

            ArrayList<MXSession> sessions;

            synchronized (this) {
                sessions = getSessions();
            }

            for (MXSession session : sessions) {

                Credentials credentials = session.getCredentials();

                if (credentials != null && TextUtils.equals(credentials.userId, id)) {
                    return session;
                }
            }

            return getCurrentSession();
        }
    }

    /**
     * Returns the live list itself, so callers that change it change this manager's state, as
     * setCurrentSession does.
     */
    @Override
    public ArrayList<MXSession> getSessions() {
        return mSessions;
    }

    /**
     * False for a null or empty list, or if any session lacks a data handler; for example, three
     * sessions with one null handler give false.
     */
    @Override
    public boolean hasValidSession() {
        synchronized (LOG_TAG) {
            boolean retVal = (mSessions != null) && (!mSessions.isEmpty());

            if (retVal) {
                // 会话的 DataHandler 为空则会话无效
                for (MXSession session : mSessions) {
                    retVal &= (session.getDataHandler() != null);
                }
            }

            return retVal;
        }
    }

    /**
     * Repeat calls keep the existing context, storage and list; only the init flag is reset each
     * time.
     */
    @Override
    public void init(Context context) {

        if (mContext == null) {
            mContext = context;
        }

        if (mLoginStorage == null)
            mLoginStorage = new LoginStorage(mContext);

        if (mSessions == null) {
            mSessions = new ArrayList<>();
        }

        mIsInitSuccess = false;
    }

    /**
     * Uses the context saved by init rather than the argument.
     */
    @Override
    public void initFinoChatSession(Context context, FinoCallBack callback) {
        initFinoChatSession(callback);
    }

    /**
     * Reports connected when there is no current session; otherwise it asks the current session's
     * connectivity receiver.
     */
    @Override
    public boolean isConnected() {
        MXSession session = getCurrentSession();
        return (session == null) || (session.getNetworkConnectivityReceiver().isConnected());
    }

    /**
     * Tries the cached license first: a feature, a licensed state and a package name that matches
     * the feature's app id. Otherwise it checks the app key and API URL from the options, then
     * reads the feature again for the app id match. Both paths need the package match to return
     * true.
     */
    @Override
    public boolean isLicensed() {
        IFinoLicenseService finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService();
        FinoFeature feature = finoLicenseService.getFeature();
        boolean isLicensed = (feature != null && finoLicenseService.isLicensed());
        if (isLicensed && checkAppId(finoLicenseService.getFeature().getApp_id())) {
            return true;
        }

        Map<String, String> keys = new HashMap<>();
        keys.put("app_key", ServiceFactory.getInstance().getOptions().getAppKey());
        keys.put("api_url", ServiceFactory.getInstance().getOptions().getApiURL());

        isLicensed = finoLicenseService.checkAppKey(mContext, keys);
        if (isLicensed && checkAppId(finoLicenseService.getFeature().getApp_id())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSessionInitSuccess() {
        synchronized (LOG_TAG) {
            return mIsInitSuccess;
        }
    }

    /**
     * Refreshes push rules for each session that has a data handler.
     */
    @Override
    public void refreshPushRules() {
        ArrayList<MXSession> sessions;

        synchronized (this) {
            sessions = getSessions();
        }

        for (MXSession session : sessions) {
            MXDataHandler dataHandler = session.getDataHandler();

            if (dataHandler != null) {
                dataHandler.refreshPushRules();
            }
        }
    }

    /**
     * Clears every session without logging out, which keeps stored credentials and resets the init
     * flag, then creates one unopened session per stored config in stored order.
     */
    @Override
    public void reloadSessions() {
        getSessions();
        clearSessions(mContext, false);

        synchronized (LOG_TAG) {
            for (HomeServerConnectionConfig hs : mLoginStorage.getCredentialsList()) {
                mSessions.add(createSession(hs));
            }
        }
    }

    /**
     * Returns false for null, when no observers exist, or when the observer was not registered.
     */
    @Override
    public boolean removeInitStatusObserver(FinoCallBack<Void> observer) {
        if (observer == null) {
            return false;
        }
        return !isInitStatusObserversEmpty()
                && mInitStatusObservers.remove(observer);
    }

    /**
     * Moves the first session with a matching user id to index 0. For example, [A, B, C] with B
     * gives [B, A, C]. An unknown id leaves the order unchanged, and an empty id throws
     * NullPointerException.
     */
    @Override
    public void setCurrentSession(String matrixId) {
        synchronized (this) {
            if (TextUtils.isEmpty(matrixId)) {
                throw new NullPointerException("UserId is NULL or EMPTY.");
            }

            ArrayList<MXSession> sessions;

            synchronized (this) {
                sessions = getSessions();
            }

            MXSession userSession = null;

            for (MXSession session : sessions) {

                Credentials credentials = session.getCredentials();

                if (credentials != null && TextUtils.equals(credentials.userId, matrixId)) {
                    userSession = session;
                    break;
                }
            }

            if (userSession != null) {
                sessions.remove(userSession);
                sessions.add(0, userSession);
            }
        }
    }

    /**
     * Collects every session's user id; with no sessions, it skips the service call.
     */
    @Override
    public void startEventStreamService() {
        List<String> matrixIds = CollectionsKt.map((Iterable) mSessions, MXSession::getMyUserId);

        if (!matrixIds.isEmpty()) {
            startEventStreamService(matrixIds);
        }
    }

    @Override
    public void startSession(FinoCallBack callback) {
        // Same entry point as initFinoChatSession.
        initFinoChatSession(callback);
    }

    /**
     * Order of checks: init must have run (error 1), then the license must pass (error 10000).
     * Only then is the init flag reset, progress 0 reported, the callback stored, launch
     * statistics recorded, and initSession run.
     */
    @Override
    public void initFinoChatSession(FinoCallBack callback) {
        if (mContext == null || mLoginStorage == null) {
            callback.onError(1, "context未初始化");
            return;
        }
        //check appkey
        boolean isLicensed = isLicensed();

        if (!isLicensed) {
            callback.onError(10000, "appkey校验失败");
            return;
        }

        synchronized (LOG_TAG) {
            mIsInitSuccess = false;
        }
        Log.d(LOG_TAG, "FinoSession: initSession with logined");
        if (callback != null) {
            callback.onProgress(0, "");
            this.mCallback = callback;
        }

        StatisticsManager.INSTANCE.onAppLaunch();
        StatisticsManager.INSTANCE.onEvent("click", "app_icon");

        initSession();
    }

    @Override
    public synchronized void clearSession(Context context, MXSession session, FinoCallBack cb, boolean calledByLogout) {
        // Stored credentials are removed only on logout. cb is called when logout succeeds or
        // fails; the non-logout path never calls it.
        if (calledByLogout) {
            mLoginStorage.removeCredentials(session.getHomeServerConfig());
        }
        // Listener and calls-manager removal happen on both paths, so a cleared session stops
        // feeding live events and calls.
        session.getDataHandler().removeListener(mLiveEventListener);
        ICallsManager callsManager = ServiceFactory.getInstance().getCallsManager();
        if (callsManager != null) {
            callsManager.removeSession(session);
        }
        if (calledByLogout) {
            session.logout(context, new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                    if (cb != null) {
                        cb.onSuccess(null);
                    }
                }

                @Override
                public void onNetworkError(Exception e) {
                    if (cb != null) {
                        cb.onError(2, e.getLocalizedMessage());
                    }
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    if (cb != null) {
                        cb.onError(1, e.getLocalizedMessage());
                    }
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    if (cb != null) {
                        cb.onError(1, e.getLocalizedMessage());
                    }
                }
            }, true);
        } else {
            session.clear(context);
        }

        // The session leaves the list whatever outcome is later reported to cb.
        synchronized (LOG_TAG) {
            mSessions.remove(session);
        }
    }

    @Override
    public synchronized void clearSessions(Context context, FinoCallBack cb, boolean calledByLogout) {
        synchronized (LOG_TAG) {
            while (!mSessions.isEmpty()) {
                clearSession(context, mSessions.get(0), cb, calledByLogout);
            }

            mIsInitSuccess = false;
        }
    }

    // 启动事件流服务，监听是否有新的事件到来
    private void startEventStreamService(List<String> matrixIds) {
        // If the service already runs, it only receives the new user ids. Otherwise a start intent
        // is built with notification settings.
        if (EventStreamService.getInstance() != null) {
            Log.d(LOG_TAG, "startEventStreamService, already alive");
            EventStreamService.getInstance().startAccounts(matrixIds);
        } else {
            // These defaults apply only when no options are set. With options, only an empty title
            // falls back to the app name; subtitle, foreground flag and icon come from the options
            // as they are.
            String nofiticationTitle = "qmessages";
            String nofiticationSubtitle = mContext.getString(com.syvonix.finochat.sdkcommon.R.string.running_background);
            boolean isNotificationForeground = true;
            int icon = com.syvonix.finochat.sdkcommon.R.drawable.app_icon;
            FinoChatOption option = ServiceFactory.getInstance().getOptions();
            if (option != null) {
                nofiticationTitle = option.getNotification().notificationTitle;
                if (TextUtils.isEmpty(nofiticationTitle)) {
                    nofiticationTitle = ContextKt.getAppName(mContext);
                }
                nofiticationSubtitle = option.getNotification().notificationSubtitle;
                isNotificationForeground = option.getNotification().notificationForeground;
                icon = option.getNotification().notificationIcon;
            }

            Intent intent = new Intent(mContext, EventStreamService.class)
                    .putExtra("EVENT_STREAM_SERVICE_MATRIX_IDS", matrixIds.toArray(new String[matrixIds.size()]))
                    .putExtra("EVENT_STREAM_SERVICE_STREAM_ACTION", EventStreamService.StreamAction.START.ordinal())
                    .putExtra("EXTRA_NOTIFICATION_SERVICE_TITLE", nofiticationTitle)
                    .putExtra("NOTIFICATION_SERVICE_SUB_TITLE", nofiticationSubtitle)
                    .putExtra("EXTRA_NOTIFICATION_FOREGROUND", isNotificationForeground)
                    .putExtra("EXTRA_NOTIFICATION_ICON", icon);
            Log.d(LOG_TAG, "FinoSession: begin to start EventStreamService");
            try {
                // Avoid undesired crash
                if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(mContext, intent);
                } else {
                    mContext.startService(intent);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "startEventStreamService", e);
            }

            Log.w(LOG_TAG, "startEventStreamService, start service");
        }
    }
}
