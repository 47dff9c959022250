/*
 * Gathers device, display and locale data into the JSON object returned for a system-info request.
 * The constructor records fixed values and first size estimates, converting pixels to
 * density-independent units by dividing by the display density. getSystemInfo then recomputes the
 * screen and window heights, reads the locale, font scale and SDK version, and builds the result
 * with a safe-area block. Several methods cast the stored context to FinAppHomeActivity, so the
 * object must be built from that activity.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.keyboard.DefaultImageProvider;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.runtimeinfo.AppletServices;
import com.syvonix.lib.applet.core.ext.ContextKt;
import com.syvonix.lib.applet.main.AppletRuntime;
import com.syvonix.lib.applet.utils.AppUtils;
import com.syvonix.lib.applet.utils.DimensionUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo {
    private String brand;
    private String model;
    private float pixelRatio;
    private int screenWidth;
    private int screenHeight;
    private int windowWidth;
    private int windowHeight;
    /**
     * Kept in raw pixels, unlike the size fields above, and divided by pixelRatio only when it is
     * reported.
     */
    private int statusBarHeight;
    private String system;
    private String platform;
    private Context context;
    private String version;
    private String sdkVersion;
    private String runtimeSdkVersion;
    private Resources resources;

    public SystemInfo(Context context) {
        this.context = context;
        resources = context.getResources();
        brand = Build.BRAND;
        model = Build.MODEL;
        system = AppletServices.getSystem();
        platform = "android";
        DisplayMetrics dm = resources.getDisplayMetrics();
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        pixelRatio = dm.density;
        statusBarHeight = ContextKt.getStatusBarHeightInPixel(context);
        // For density 2.0 and a display 1080 pixels wide, screenWidth is 540, and windowWidth gets
        // the same value.
        screenWidth = (int) (displayWidth / pixelRatio);
        // Screen height adds the status bar to the display height: 2000 plus 80 pixels at density
        // 2.0 gives 1040.
        screenHeight = (int) (getScreenHeight() / pixelRatio);
        windowWidth = (int) (displayWidth / pixelRatio);
        windowHeight = (int) (displayHeight / pixelRatio);

        version = AppUtils.getVersionName(context);
        runtimeSdkVersion = "2.8.66";
        system = AppletServices.getSystem();
        platform = "android";
    }


    private int getNavBarHeight() {
        // Throws ClassCastException if the context is not a FinAppHomeActivity, and the value is
        // reported without density conversion.
        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        return activity.getNavigationBarHeight();
    }

    private int getScreenHeight() {
        return getHeightWithStatusBar(resources.getDisplayMetrics());
    }

    /**
     * Returns null if any put fails, after logging the failure. Each call also refreshes the
     * screenHeight, windowHeight and sdkVersion fields.
     */
    public JSONObject getSystemInfo() {
        JSONObject resObj;
        try {
            sdkVersion = AppletRuntime.SdkVersionUtils.getSdkVersion(context);
            Configuration config = resources.getConfiguration();
            Locale locale;
            // Before Android N only the single locale field exists; from N on, the first entry of
            // the locale list is preferred.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = config.locale;
            } else {
                if (config.getLocales().isEmpty()) {
                    locale = config.locale;
                } else {
                    locale = config.getLocales().get(0);
                }
            }
            // Used only when no locale can be found; otherwise just the language code, such as en,
            // is sent without a region.
            String language = "zh-CN";
            if (locale != null) {
                language = locale.getLanguage();
            }
            float fontSizeSetting = config.fontScale;

            screenHeight = (int) (getScreenHeight() / pixelRatio);
            windowHeight = getWindowHeight();
            int statusBar = (int) (statusBarHeight / pixelRatio);

            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            // The safe area starts below the status bar and runs to the bottom of the full screen
            // height, so its height is screenHeight minus statusBar.
            safeArea.put("top", statusBar);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBar);
            resObj = new JSONObject();
            resObj.put("brand", brand);
            resObj.put("model", model);
            resObj.put("pixelRatio", pixelRatio);
            resObj.put("screenWidth", screenWidth);
            resObj.put("screenHeight", screenHeight);
            resObj.put("windowWidth", windowWidth);
            resObj.put("windowHeight", windowHeight);
            resObj.put("statusBarHeight", statusBar);
            resObj.put("language", language);
            resObj.put("version", version);
            resObj.put("system", system);
            resObj.put("platform", platform);
            resObj.put("fontSizeSetting", fontSizeSetting);
            resObj.put("SDKVersion", sdkVersion);
            resObj.put("safeArea", safeArea);
            resObj.put("runtimeSDKVersion", runtimeSdkVersion);
            resObj.put("inFinChat", true);
            resObj.put("navBarHeight", getNavBarHeight());
            // Tab bar data comes straight from the activity as a JSON object.
            resObj.put("tabBarHeight", getTabBarInfo());
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
            resObj = null;
        }
        return resObj;
    }

    public JSONObject getTabBarInfo() {
        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        return activity.getTabBarInfo();
    }

    /**
     * Adds the status bar pixels to DisplayMetrics.heightPixels, giving a height in pixels.
     */
    private int getHeightWithStatusBar(DisplayMetrics dm) {
        int height = statusBarHeight;
        int displayHeight = dm.heightPixels;
        return displayHeight + height;
    }

    private int getActionBarHeight(Context context) {
        int[] textSizeAttr = new int[]{android.R.attr.actionBarSize};
        TypedArray a = context.getTheme().obtainStyledAttributes(textSizeAttr);
        try {
            // Falls back to 56dp in pixels when the theme defines no action bar size. The recycle
            // call in finally frees the TypedArray even on error.
            int actionBarSize = a.getDimensionPixelSize(0, DimensionUtils.dp2px(context, 56.0F));
            return actionBarSize;
        } finally {
            a.recycle();
        }
    }

    /**
     * Without an image provider: 2080 pixels minus 80 for the status bar minus 112 for the action
     * bar, divided by density 2.0, gives 944. With a provider, the tab bar height is subtracted
     * too, and the status bar and action bar are subtracted only when hasNavigationBar is true.
     */
    private int getWindowHeight() {
        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        int actionBarHeight = getActionBarHeight(context);
        int displayHeight = getHeightWithStatusBar(resources.getDisplayMetrics());
        float value;
        DefaultImageProvider imageProvider = activity.getDefaultImageProvider();
        if (imageProvider == null) {
            value = (displayHeight - statusBarHeight - actionBarHeight) / pixelRatio;
        } else {
            int tabBarHeight = imageProvider.getTabBarHeight();

            if (imageProvider.hasNavigationBar()) {
                // 需要出去状态栏高度，tabbar高度进行计算
                value = (displayHeight - tabBarHeight - statusBarHeight - actionBarHeight);
                value = value / pixelRatio;
            } else {
                // 高度减去tabbar高度
                value = (displayHeight - tabBarHeight) / pixelRatio;
            }
        }
        // The cast truncates toward zero, dropping any fraction.
        int finalValue = (int) value;
        return finalValue;
    }
}
