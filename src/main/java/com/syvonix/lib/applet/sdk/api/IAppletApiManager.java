package com.syvonix.lib.applet.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvonix.lib.applet.db.entity.FinApplet;

import java.util.List;
import java.util.Map;

import io.reactivex.Single;

/**
 * Starting and managing applets from the host app.
 */
public interface IAppletApiManager {

    void startApplet(Context context, String appId);

    /**
     * Starts the applet on the page extraData names: "path" and "query".
     */
    void startApplet(Context context, String appId, Map<String, String> extraData);

    void setAppletHandler(IAppletHandler appletHandler);

    void finishAllRunningApplets();

    List<FinApplet> getUsedApplets();

    void removeUsedApplet(String appId);

    void clearApplets();

    String getAppletTempPath(Context context, String appId);

    String getAppletSourcePath(Context context, String appId);

    Single<Bitmap> captureAppletPicture(String appId);
}
