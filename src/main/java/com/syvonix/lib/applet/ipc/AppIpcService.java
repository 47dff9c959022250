package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.Map;

/**
 * The host app's services as an applet page calls them (the host's IAppletHandler, starting other applets).
 */
public interface AppIpcService {

    void navigateToApp(String appId, int sequence, String startParams) throws RemoteException;

    Map getUserInfo() throws RemoteException;

    void shareAppMessage(String appInfo, Bitmap bitmap, AsyncCallbacks.ShareResultListener listener) throws RemoteException;

    /** The host's own items of the applet's more menu, as a JSON list of MoreMenuItem. */
    void getRegisteredMenuItems(String appId, AsyncCallbacks.ShareResultListener listener) throws RemoteException;

    void onRegisteredMoreMenuItemClicked(String appId, int itemId) throws RemoteException;
}
