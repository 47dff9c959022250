/*
 * Process-wide singleton facade over the chat SDK. It hands out managers from ServiceFactory or
 * ARouter and performs one-time setup. init() stores the first options it receives, then sets up
 * ARouter, Glide, the database, logging and RxJava error handling. It registers providers with the
 * SDK's Injection registry, points Glide at RetrofitGlideUtil's client and registers an activity
 * lifecycle hook. initFinoChatSession() first checks free internal storage, then runs init() and
 * hands off to the session manager. ARouter-backed getters and config() need init() to have run
 * first.
 */
package com.syvonix.finochat.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.bumptech.glide.load.model.GlideUrl;
import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.finocontactsapi.SelectorService;
import com.syvonix.finochat.finsdkcore.client.IFinoLicenseService;
import com.syvonix.finochat.repository.AppConfigManager;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.repository.crypto.CloudSecretManager;
import com.syvonix.finochat.repository.matrix.EventDisplayStrategy;
import com.syvonix.finochat.repository.matrix.KeyRequestHandler;
import com.syvonix.finochat.rest.RetrofitGlideUtil;
import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochat.sdkcommon.R;
import com.syvonix.finochat.services.EventStreamService;
import com.syvonix.finochat.services.IBadgeManager;
import com.syvonix.finochat.services.IForwardManager;
import com.syvonix.finochat.services.ISessionManager;
import com.syvonix.finochat.services.IThirdPartyPusher;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.FileUtils;
import com.syvonix.finochat.utils.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import java.io.InputStream;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.api.ChannelApi;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.util.Injection;

public class FinoChatClient {

    private static final String LOG_TAG = "FinoChatClient";

    /**
     * Volatile with double-checked locking, so only one instance is ever published.
     */
    private static volatile FinoChatClient _instance = null;
    /**
     * Compared in megabytes: initFinoChatSession shifts the free byte count right by 20 before
     * comparing.
     */
    private static final int AVAILABLE_STORAGE_SIZE_LIMIT = 10; //10M

    /**
     * Set only by the first init() call. Options passed to later calls are not stored here.
     */
    public static volatile FinoChatOption mOptions;

    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    private FinoChatClient() {
    }

    public static FinoChatClient getInstance() {
        if (_instance == null) {
            synchronized (FinoChatClient.class) {
                if (_instance == null) {
                    _instance = new FinoChatClient();
                }
            }
        }
        return _instance;
    }

    public IAccountManager accountManager() {
        return ServiceFactory.getInstance().getAccountManager();
    }

    public void addSessionInitStatusObserver(FinoCallBack<Void> finoCallBack) {
        ServiceFactory.getInstance().getSessionManager().addInitStatusObserver(finoCallBack);
    }

    public IChatRoomManager chatRoomManager() {
        return ServiceFactory.getInstance().getChatRoomManager();
    }

    public IChatUIManager chatUIManager() {
        return ServiceFactory.getInstance().getChatUIManager();
    }

    /**
     * Applies the block to the current AppConfig right away, then stores the block with
     * AppConfigManager. mOptions must already be set by init().
     */
    public void config(Function1<AppConfig, Unit> block) {
        block.invoke(mOptions.appConfig);
        AppConfigManager.INSTANCE.setConfig(block);
    }

    public IFinAppletManager getAppletManager() {
        return ServiceFactory.getInstance().getAppletManager();
    }

    public IBadgeManager getBadgeManager() {
        return ServiceFactory.getInstance().getBadgeManager();
    }

    public IForwardManager getForwardManager() {
        // ARouter lookups depend on ARouter.init, which runs in init().
        return ARouter.getInstance().navigation(IForwardManager.class);
    }

    public IFinoLicenseService getLicenseService() {
        return ServiceFactory.getInstance().getLicenseService();
    }

    public INotificationManager getNotificationManager() {
        return ServiceFactory.getInstance().getNotificationManager();
    }

    public FinoChatOption getOptions() {
        return mOptions;
    }

    public SelectorService getSelectorService() {
        return ARouter.getInstance().navigation(SelectorService.class);
    }

    public ISessionManager getSessionManager() {
        return ServiceFactory.getInstance().getSessionManager();
    }

    public IThirdPartyPusher getThirdPartyPusher() {
        return ARouter.getInstance().navigation(IThirdPartyPusher.class);
    }

    public IThirdPartySdkManager getThirdPartySdkManager() {
        return ServiceFactory.getInstance().getThirdPartySdkManager();
    }

    public IWebViewManager getWebViewManager() {
        return ServiceFactory.getInstance().getWebViewManager();
    }

    public void init(Context context, FinoChatOption option) {
        // A reference assignment, so config() edits reach the same object defaultConfig points to.
        option.appConfig = option.defaultConfig;

        if (mOptions == null) {
            mOptions = option;
        }

        // ARouter logging and debug mode must be switched on before ARouter.init to take effect.
        if (mOptions.isAppDebug()) {
            ARouter.openLog();
            ARouter.openDebug();
        }

        Application application = (Application) context.getApplicationContext();
        ARouter.init(application);

        // Gives Glide a dedicated view tag id. Any failure is ignored so init continues.
        try {
            ViewTarget.setTagId(R.id.glide_view_target_id);
        } catch (Exception e) {
        }

        // Tasks, database and logging are set up before anything below that may log or hit
        // storage.
        TaskManager.INSTANCE.init(context);

        DbService.INSTANCE.init(context);
        Log.init();

        // Undeliverable RxJava errors go to the log instead of RxJava's default handler.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(throwable -> Log.e(LOG_TAG, "Undeliverable Exception", throwable));

        //注册sdk客户端所需接口
        Injection.registerProvider(MXSession.class, () -> getSessionManager().getCurrentSession());

        Injection.registerProvider(Injection.Logger.class, Log.MatrixLog::new);

        Injection.registerProvider(Injection.IEventDisplayStrategy.class, () -> EventDisplayStrategy.INSTANCE);

        // A custom room event handler gets the first chance. Its result is used only when
        // non-null; otherwise the room manager converts the event.
        Injection.registerProvider(Injection.MessageParser.class, () -> (Injection.MessageParser) event -> {
            RoomEventHandler handler = ServiceFactory.getInstance().getChatRoomManager().getRoomEventHandler();
            if (handler != null) {
                Message message = handler.onParseEvent(event);
                if (message != null) {
                    return message;
                }
            }
            return ServiceFactory.getInstance().getRoomManager().toMessage(event);

        });

        // Same fallback as the parser, but an empty display text also falls back to the room
        // manager.
        Injection.registerProvider(Injection.EventDisplay.class, () -> (Injection.EventDisplay) (ctx, event, roomState) -> {
                    RoomEventHandler handler = ServiceFactory.getInstance().getChatRoomManager().getRoomEventHandler();
                    if (handler != null) {
                        CharSequence textualDisplay = handler.getTextualDisplay(ctx, event, roomState);
                        if (textualDisplay != null && !textualDisplay.toString().isEmpty()) {
                            return textualDisplay;
                        }
                    }
                    return ServiceFactory.getInstance().getRoomManager().getTextualDisplay(ctx, event, roomState);
                }
        );

        // Each lookup creates a new proxy from RetrofitUtil's shared Retrofit, building it on
        // first use.
        Injection.registerProvider(ChannelApi.class,
                () -> RetrofitUtil.retrofit().create(ChannelApi.class));

        Injection.registerProvider(Injection.Reporter.class,
                () -> new FinoChatReporter(this));

        Injection.registerProvider(Injection.E2eSessionListener.class, () ->
                (Injection.E2eSessionListener) (senderId, senderKey) ->
                        CloudSecretManager.INSTANCE.onNewSession());

        // Must run before client(), which returns null until RetrofitGlideUtil has built its
        // client.
        RetrofitGlideUtil.retrofit();

        OkHttpClient client = RetrofitGlideUtil.client();

        // Glide then loads GlideUrl images through this client, with its token-refresh and jwt
        // interceptors.
        Glide.get(context.getApplicationContext())
                .getRegistry()
                .replace(GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(client));

        // Unregisters the previous callbacks first, so repeated init() calls leave only one
        // registration.
        if (mLifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // On every resume, a stopped event stream is restarted for a logged-in account,
                // then the next pending key request is processed.
                if (EventStreamService.isStopped() && ServiceFactory.getInstance().getAccountManager().isLogin()) {
                    getSessionManager().startEventStreamService();
                }
                KeyRequestHandler.getSharedInstance().processNextRequest();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        // A failed license check is only logged; init still completes.
        if (!getSessionManager().isLicensed()) {
            Log.e(LOG_TAG, "FinoSession: checkAppKey Failure");
        }
    }

    public void initFinoChatSession(Context context, FinoChatOption option,
                                    FinoCallBack callBack) {
        // Free bytes are floored to whole megabytes. Example: 9.9 MB free gives 9, which is below
        // 10, so onError(20000) is called and nothing is initialized.
        if (FileUtils.getRomAvailableSize() >> 20 < AVAILABLE_STORAGE_SIZE_LIMIT) {
            callBack.onError(20000,
                    String.format(Locale.US, "Available internal storage less then %dMB. Please re-init SDK after clearing.",
                            AVAILABLE_STORAGE_SIZE_LIMIT));
            return;
        }
        // init() runs before the session manager so providers, Retrofit and options are ready for
        // it.
        init(context, option);
        Log.d(LOG_TAG, "FinoSession: startup,initFinoChatSession");
        ServiceFactory.getInstance().getSessionManager().initFinoChatSession(context, callBack);
    }

    public boolean isSessionInitSuccess() {
        return ServiceFactory.getInstance().getSessionManager().isSessionInitSuccess();
    }

    public INetworkManager networkManager() {
        return ServiceFactory.getInstance().getNetworkManager();
    }

    public IPluginManager pluginManager() {
        return ServiceFactory.getInstance().getPluginManager();
    }

    public boolean removeSessionInitStatusObserver(FinoCallBack<Void> finoCallBack) {
        return ServiceFactory.getInstance().getSessionManager().removeInitStatusObserver(finoCallBack);
    }
}
