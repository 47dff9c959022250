package com.syvonix.lib.applet.runtimeinfo;

import com.google.gson.Gson;
import com.syvonix.lib.applet.main.store.SdkVersionUtils;
import com.syvonix.lib.applet.report.EventRecorder;

/**
 * The runtime's shared services: its Gson and the event recorder that keeps report events for PrivateReporter.
 */
public class AppletServices {

    public static final Gson gSon = new Gson();
    public static final EventRecorder eventRecorder = new EventRecorder();
    private static final AppletServices INSTANCE = new AppletServices();

    public static Gson getGSon() {
        return gSon;
    }

    public static Gson getGson() {
        return gSon;
    }

    public static EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    public static AppletServices getInstance() {
        return INSTANCE;
    }

    public void recordPageShowEvent(String appletId, String version, int sequence, boolean isGray, String pageId,
                                    String pagePath, long timestamp) {
        eventRecorder.recordPageShow(appletId, version, sequence, isGray, pageId, pagePath, timestamp);
    }

    public void recordPageHideEvent(String appletId, String version, int sequence, boolean isGray, String pageId,
                                    String pagePath, long timestamp) {
        eventRecorder.recordPageHide(appletId, version, sequence, isGray, pageId, pagePath, timestamp);
    }

    public static String getSdkVersion() {
        return SdkVersionUtils.SDK_VERSION;
    }

    /** The system and its version, as an applet's getSystemInfo gives them. */
    public static String getSystem() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    /** The system the runtime runs on, as the applet server names it. */
    public static String getSysType() {
        return "Android";
    }

    /**
     * A failed applet package download, recorded as an access exception of the applet.
     */
    public void recordDownloadFailure(String appletId, String version, int versionId, boolean isPreview, String url,
                                      String errorMsg, long timestamp) {
        eventRecorder.recordAccessException(appletId, version, versionId, false, url == null ? "" : url, errorMsg, timestamp);
    }
}
