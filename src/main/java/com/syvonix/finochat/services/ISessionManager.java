/*
 * ARouter provider contract for the session layer: callers register FinoCallBack observers of
 * session start-up, create or add MXSession objects, pick the current one and clear one or all of
 * them. The media cache, latest-message cache and login storage are reached through it as well.
 */
package com.syvonix.finochat.services;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.syvonix.finochat.repository.login.interfaces.ILoginStorage;
import com.syvonix.finochat.sdk.FinoCallBack;

import java.util.ArrayList;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.db.MXLatestChatMessageCache;
import org.gallarel.androidsdk.db.MXMediasCache;

/**
 * Keeps the logged-in sessions, starts them and their event stream, and checks the licence.
 */
public interface ISessionManager extends IProvider {

    void addInitStatusObserver(FinoCallBack<Void> observer);

    boolean removeInitStatusObserver(FinoCallBack<Void> observer);

    void addSession(MXSession session);

    /**
     * calledByLogout tells the implementation whether the clearing comes from a logout; the
     * overload with cb hands its result to that FinoCallBack.
     */
    void clearSession(Context context, MXSession session, boolean calledByLogout);

    void clearSession(Context context, MXSession session, FinoCallBack cb, boolean calledByLogout);

    void clearSessions(Context context, boolean calledByLogout);

    void clearSessions(Context context, FinoCallBack cb, boolean calledByLogout);

    MXSession createSession(HomeServerConnectionConfig hs);

    Context getApplicationContext();

    Context getContext();

    MXSession getCurrentSession();

    /**
     * The current session is chosen by its matrix id, not by an MXSession reference.
     */
    void setCurrentSession(String matrixId);

    MXSession getSession(String id);

    ArrayList<MXSession> getSessions();

    boolean hasValidSession();

    void reloadSessions();

    MXLatestChatMessageCache getDefaultLatestChatMessageCache();

    ILoginStorage getLoginStorage();

    MXMediasCache getMediaCache();

    /**
     * Start-up comes in two forms, with or without a Context, each reporting through the given
     * FinoCallBack.
     */
    void initFinoChatSession(Context context, FinoCallBack callback);

    void initFinoChatSession(FinoCallBack callback);

    void startSession(FinoCallBack callback);

    boolean isSessionInitSuccess();

    boolean isConnected();

    boolean isLicensed();

    void refreshPushRules();

    void startEventStreamService();
}
