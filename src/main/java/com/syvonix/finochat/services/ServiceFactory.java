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

import j.a.a.a.d.a;

public class ServiceFactory {
    private volatile static ServiceFactory _instance;

    private ISessionManager sessionManager = a.b().a(ISessionManager.class);
    private IChatUIManager chatUIManager = a.b().a(IChatUIManager.class);
    private IAccountManager accountManager = a.b().a(IAccountManager.class);
    private IChatRoomManager chatRoomManager = a.b().a(IChatRoomManager.class);
    private IBadgeManager badgeManager = a.b().a(IBadgeManager.class);
    private ICallsManager callsManager = a.b().a(ICallsManager.class);
    private IRoomManager roomManager = a.b().a(IRoomManager.class);
    private INotificationManager notificationManager = a.b().a(INotificationManager.class);



    private ServiceFactory() {
    }

    public static ServiceFactory getInstance() {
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

    public IWebViewManager getWebViewManager() {
        return a.b().a(IWebViewManager.class);
    }

    public IAccountManager getAccountManager() {
        return accountManager;
    }

    public IChatRoomManager getChatRoomManager() {
        return chatRoomManager;
    }

    public IThirdPartySdkManager getThirdPartySdkManager() {
        return a.b().a(IThirdPartySdkManager.class);
    }

    public IBadgeManager getBadgeManager() {
        return badgeManager;
    }

    public INetworkManager getNetworkManager() {
        return a.b().a(INetworkManager.class);
    }

    public ICallsManager getCallsManager() {
        return callsManager;
    }

    public IRoomManager getRoomManager() {
        return roomManager;
    }

    public IFinAppletManager getAppletManager() {
        return a.b().a(IFinAppletManager.class);
    }

    public IPluginManager getPluginManager() {
        return a.b().a(IPluginManager.class);
    }

    public IThirdPartyPusher getThirdPartyPusher() {
        return a.b().a(IThirdPartyPusher.class);
    }

    public INotificationManager getNotificationManager() {
        return notificationManager;
    }

    public IPushManager getPushManager() {
        return a.b().a(IPushManager.class);
    }

    public IJsBridge getJsBridge() {
        return a.b().a(IJsBridge.class);
    }

    public ISwanManager getSwanManager() {
        return a.b().a(ISwanManager.class);
    }

    public FinoChatOption getOptions() {
        return FinoChatClient.mOptions;
    }

    public IFinoLicenseService getLicenseService() {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService();
    }
}
