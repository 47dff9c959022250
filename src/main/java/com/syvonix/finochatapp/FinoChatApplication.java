package com.syvonix.finochatapp;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.syvonix.finoapplet.finoappletapi.AppletService;
import com.syvonix.finochat.components.content.ContextKt;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.sdk.FinoCallBack;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.FinoChatOption;
import com.syvonix.finochat.sdk.IPluginManager;
import com.syvonix.finochat.services.AppType;
import com.syvonix.finochat.utils.Log;

import java.lang.reflect.Method;
import java.util.Collections;

import kotlin.Unit;

/**
 * The app as a host of the FinoChat SDK: builds its options and starts the SDK and the stored
 * session.
 */
public class FinoChatApplication extends Application {

    private static final String LOG_TAG = "FinoChatApplication";

    // 服务器地址，可由系统属性 finochat.api.url 指向别处
    private static final String DEFAULT_API_URL = "http://127.0.0.1:8080";

    /**
     * The route tables of every module, as ARouter's Gradle plugin lists them for LogisticsCenter.
     */
    private static final String[] ROUTE_TABLES = {
            "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$sdkcommon",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$sdkcommon",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finoconversation",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finoconversation",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finocontacts",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finocontacts",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finosearch",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finomine",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finonetdisk",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finonetdisk",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finochatmessage",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finochatmessage",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finoapplet",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finoapplet",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finoshare",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finoshare",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$finowechatshare",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$finowechatshare",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerRouteTables();

        FinoChatOption option = new FinoChatOption();
        option.apiURL = System.getProperty("finochat.api.url", DEFAULT_API_URL);
        option.appletApiURL = System.getProperty("finochat.applet.api.url", option.apiURL);
        option.appKey = System.getProperty("finochat.app.key", "");
        option.appletAppKey = System.getProperty("finochat.applet.key", "");
        option.appletAppSecret = System.getProperty("finochat.applet.secret", "");
        option.appType = AppType.STAFF.getValue();
        option.sdkVersion = ContextKt.getAppVersion(this);
        option.isAppDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        option.notification.notificationIcon = com.syvonix.finochat.sdkcommon.R.drawable.app_icon;

        // Runs FinoChatClient.init first, then starts the session of the stored login, if any.
        FinoChatClient.getInstance().initFinoChatSession(this, option, new FinoCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(LOG_TAG, "FinoChat session ready");
            }

            @Override
            public void onError(int code, String error) {
                Log.e(LOG_TAG, "initFinoChatSession: " + code + " " + error);
            }
        });
        // the applet runtime, with the options' applet store, once the SDK has started (not on a full device)
        if (FinoChatClient.mOptions != null) {
            ARouter.getInstance().navigation(AppletService.class).initFinApplet(this, option.isAppDebug, false);
            // the Mine tab's 文件空间 (item 100, which MineFragment opens) where the licence grants the net disk
            SessionKt.onSessionInit(() -> {
                if (SessionKt.getFinoFeature().isNetDisk()) {
                    FinoChatClient.getInstance().pluginManager().registerMineMenu(Collections.singletonList(new IPluginManager.MenuItem(
                            100, "qmessages.netdisk", com.syvonix.finochat.sdkcommon.R.drawable.sdk_chat_input_files)), (context, item, params) -> { });
                }
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * ARouter finds its tables by scanning the APK's dex files unless its Gradle plugin has made
     * LogisticsCenter.loadRouterMap register them by name. This registers them the same way, before
     * ARouter.init, so they are found where there are no dex files to scan (unit tests).
     */
    private void registerRouteTables() {
        Method register;
        try {
            register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
        } catch (NoSuchMethodException e) {
            android.util.Log.e(LOG_TAG, "registerRouteTables", e);
            return;
        }
        for (String table : ROUTE_TABLES) {
            try {
                register.invoke(null, table);
            } catch (ReflectiveOperationException e) {
                // The SDK's log is not set up yet, so this goes to logcat directly.
                android.util.Log.e(LOG_TAG, "registerRouteTables: " + table, e);
            }
        }
    }
}
