/*
 * Gives one process-wide access point to the SDK's service interfaces. The singleton is created
 * lazily with double-checked locking. On construction it resolves eight managers through ARouter
 * (session, chat UI, account, chat room, badge, calls, room and notification) and caches them for
 * the singleton's lifetime. The other getters ask ARouter again on every call. Options are read
 * from FinoChatClient's static field, and the licence service comes from the FinoChatSDKCoreClient
 * singleton.
 */
package com.syvonix.finochat.services;

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient;
import com.syvonix.finochat.finsdkcore.client.IFinoLicenseService;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.FinoChatOption;
import com.syvonix.finochat.sdk.IAccountManager;
import com.syvonix.finochat.sdk.IChatRoomManager;
import com.syvonix.finochat.sdk.IChatUIManager;
import com.syvonix.finochat.sdk.IFinAppletManager;
import com.syvonix.finochat.sdk.INetworkManager;
import com.syvonix.finochat.sdk.INotificationManager;
import com.syvonix.finochat.sdk.IPluginManager;
import com.syvonix.finochat.sdk.IThirdPartySdkManager;
import com.syvonix.finochat.sdk.IWebViewManager;

import com.alibaba.android.arouter.launcher.ARouter;

public class ServiceFactory {
    /**
     * volatile is required for double-checked locking. It makes other threads see the instance
     * only after its constructor, including these field lookups, has finished.
     */
    private volatile static ServiceFactory _instance;

    /**
     * These initializers run when the singleton is first constructed. ARouter must be set up and
     * the providers registered before the first getInstance(), and whatever ARouter returns at
     * that moment stays cached.
     */
    private ISessionManager sessionManager = ARouter.getInstance().navigation(ISessionManager.class);
    private IChatUIManager chatUIManager = ARouter.getInstance().navigation(IChatUIManager.class);
    private IAccountManager accountManager = ARouter.getInstance().navigation(IAccountManager.class);
    private IChatRoomManager chatRoomManager = ARouter.getInstance().navigation(IChatRoomManager.class);
    private IBadgeManager badgeManager = ARouter.getInstance().navigation(IBadgeManager.class);
    private ICallsManager callsManager = ARouter.getInstance().navigation(ICallsManager.class);
    private IRoomManager roomManager = ARouter.getInstance().navigation(IRoomManager.class);
    private INotificationManager notificationManager = ARouter.getInstance().navigation(INotificationManager.class);



    private ServiceFactory() {
    }

    public static ServiceFactory getInstance() {
        // The outer check avoids locking once the instance exists. The inner check, under the
        // lock, stops two threads that both saw null from creating two instances.
        if (_instance == null) {
            synchronized (ServiceFactory.class) {
                if (_instance == null) {
                    _instance = new ServiceFactory();
                }
            }
        }

        return _instance;
    }

    public ISessionManager getSessionManager() {
        return sessionManager;
    }

    public IChatUIManager getChatUIManager() {
        return chatUIManager;
    }

    /**
     * Not cached. Each call performs a new ARouter lookup, as do the other getters that call
     * ARouter directly.
     */
    public IWebViewManager getWebViewManager() {
        return ARouter.getInstance().navigation(IWebViewManager.class);
    }

    public IAccountManager getAccountManager() {
        return accountManager;
    }

    public IChatRoomManager getChatRoomManager() {
        return chatRoomManager;
    }

    public IThirdPartySdkManager getThirdPartySdkManager() {
        return ARouter.getInstance().navigation(IThirdPartySdkManager.class);
    }

    public IBadgeManager getBadgeManager() {
        return badgeManager;
    }

    public INetworkManager getNetworkManager() {
        return ARouter.getInstance().navigation(INetworkManager.class);
    }

    public ICallsManager getCallsManager() {
        return callsManager;
    }

    public IRoomManager getRoomManager() {
        return roomManager;
    }

    public IFinAppletManager getAppletManager() {
        return ARouter.getInstance().navigation(IFinAppletManager.class);
    }

    public IPluginManager getPluginManager() {
        return ARouter.getInstance().navigation(IPluginManager.class);
    }

    public IThirdPartyPusher getThirdPartyPusher() {
        return ARouter.getInstance().navigation(IThirdPartyPusher.class);
    }

    public INotificationManager getNotificationManager() {
        return notificationManager;
    }

    public IPushManager getPushManager() {
        return ARouter.getInstance().navigation(IPushManager.class);
    }

    public IJsBridge getJsBridge() {
        return ARouter.getInstance().navigation(IJsBridge.class);
    }

    public ISwanManager getSwanManager() {
        return ARouter.getInstance().navigation(ISwanManager.class);
    }

    public FinoChatOption getOptions() {
        // Returns the static options object of FinoChatClient itself.
        return FinoChatClient.mOptions;
    }

    public IFinoLicenseService getLicenseService() {
        // Delegates to the core client on every call, so it always reflects that client's current
        // licence service.
        return FinoChatSDKCoreClient.getInstance().finoLicenseService();
    }
}
