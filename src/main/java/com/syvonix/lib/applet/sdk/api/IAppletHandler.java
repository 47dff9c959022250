package com.syvonix.lib.applet.sdk.api;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;

import java.util.List;
import java.util.Map;

/**
 * What the host app does for applets: share an applet into a chat, give the user's info, the more-menu items.
 */
public interface IAppletHandler {

    void shareAppMessage(String appInfo, Bitmap sharedThumbnailImg, IAppletCallback callback);

    void onRegisteredMoreMenuItemClicked(String appId, int item);

    List<MoreMenuItem> getRegisteredMoreMenuItems(String appId);

    Map<String, String> getUserInfo();

    List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId);

    interface IAppletCallback {
        void onSuccess();

        void onFailure();
    }
}
