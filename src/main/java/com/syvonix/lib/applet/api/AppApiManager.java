/*
 * Builds a table from JS API event names to BaseApi handlers when an applet page is created, then
 * passes each call through invoke to its handler with the params parsed as JSON. Each call's
 * callback is wrapped so that every handler's latest unanswered call is remembered;
 * onActivityResult hands activity results to those handlers with that callback, and onDestroy
 * tears every handler down. AppConfig resolves the applet's folders from its app id.
 */
package com.syvonix.lib.applet.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.api.download.DownloadApi;
import com.syvonix.lib.applet.api.download.RequestModule;
import com.syvonix.lib.applet.api.download.UploadFileModule;
import com.syvonix.lib.applet.api.debug.EnableDebugApi;
import com.syvonix.lib.applet.api.device.ClipboardApi;
import com.syvonix.lib.applet.api.device.PhoneCallApi;
import com.syvonix.lib.applet.api.handlers.Base64ToTempFilePathApi;
import com.syvonix.lib.applet.api.handlers.FinstoreConfigApi;
import com.syvonix.lib.applet.api.handlers.OperateWxDataApi;
import com.syvonix.lib.applet.api.handlers.ShareAppMessageApi;
import com.syvonix.lib.applet.api.location.LocationApi;
import com.syvonix.lib.applet.api.media.GetImageInfoApi;
import com.syvonix.lib.applet.api.media.ImageApi;
import com.syvonix.lib.applet.api.media.ChooseVideoApi;
import com.syvonix.lib.applet.api.media.VoiceApi;
import com.syvonix.lib.applet.api.menu.MenuApi;
import com.syvonix.lib.applet.api.navigation.NavigationModule;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AppIpcService;
import com.syvonix.lib.applet.main.AppletManager;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * The JS APIs of one applet page: routes each call by its event name to the handler (BaseApi) that lists it,
 * the runtime's own and the host app's extension APIs, and hands the handler's answer back.
 */
public class AppApiManager {

    private static final String TAG = "AppApiManager";

    private final Activity activity;
    private final AppConfig appConfig;
    /**
     * Event name to handler; when two handlers list the same event the one registered later wins,
     * so a host extension API replaces a built-in one of that name.
     */
    private final Map<String, BaseApi> apis = new HashMap<>();
    /**
     * Every handler in registration order, used for activity results and destruction.
     */
    private final List<BaseApi> handlers = new ArrayList<>();
    /**
     * Each handler's latest unanswered call; a new call replaces the older entry, and an entry
     * disappears when its call answers.
     */
    private final ConcurrentHashMap<BaseApi, ICallback> resultCallbacks = new ConcurrentHashMap<>();

    public AppApiManager(Activity activity, FinAppInfo appInfo) {
        this.activity = activity;
        this.appConfig = new AppConfig(appInfo.getAppId());
        // Built-in handlers are registered first and extension APIs last, which decides who owns a
        // shared event name.
        register(new NavigationModule(activity, this));
        register(new ShareAppMessageApi(activity, this));
        register(new Base64ToTempFilePathApi(activity, this));
        register(new OperateWxDataApi(activity, this));
        register(new FinstoreConfigApi(activity));
        register(new GetImageInfoApi(activity, this));
        register(new VoiceApi(activity));
        register(new ClipboardApi(activity));
        register(new PhoneCallApi(activity));
        register(new MenuApi(activity));
        register(new EnableDebugApi(activity));
        register(new RequestModule(activity));
        register(new UploadFileModule(activity, this));
        register(new DownloadApi(activity, this));
        register(new ImageApi(activity, this));
        register(new ChooseVideoApi(activity, this));
        register(new LocationApi(activity));
        for (BaseApi api : AppletManager.INSTANCE.getExtensionApis()) {
            register(api);
        }
    }

    private void register(BaseApi api) {
        handlers.add(api);
        for (String event : api.apis()) {
            apis.put(event, api);
        }
        // onCreate runs right after a handler's events are mapped, before any later handler is
        // registered.
        api.onCreate();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Calls the handler of event with the JSON params; a call that no handler lists fails.
     */
    public void invoke(String event, String params, ICallback callback) {
        // An event no handler lists is only logged before it fails.
        BaseApi api = apis.get(event);
        if (api == null) {
            FinAppTrace.d(TAG, "no handler for " + event);
            callback.onFail();
            return;
        }
        JSONObject param;
        try {
            // Null or empty params become an empty object; text that is not a JSON object, such as
            // "[1]" or "abc", fails the call without reaching the handler.
            param = params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
        } catch (Exception e) {
            callback.onFail();
            return;
        }
        // The wrapper removes itself and then forwards the answer; remove(api, this) deletes the
        // entry only while it is still this call's, so an older call answering late does not clear
        // a newer pending one.
        ICallback pending = new ICallback() {
            @Override
            public void onSuccess(JSONObject result) {
                resultCallbacks.remove(api, this);
                callback.onSuccess(result);
            }

            @Override
            public void onFail() {
                resultCallbacks.remove(api, this);
                callback.onFail();
            }

            @Override
            public void onCancel() {
                resultCallbacks.remove(api, this);
                callback.onCancel();
            }
        };
        // The entry is stored before the handler runs, so a handler that answers synchronously
        // still finds and removes it.
        resultCallbacks.put(api, pending);
        api.invoke(event, param, pending);
    }

    /**
     * A picker or page a handler started has answered: the answer goes to each handler whose last call is still unanswered, with that call's callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handlers with nothing pending are skipped; the others each get the result and must check
        // requestCode themselves, as ImageModuleHandler does for its album and camera codes.
        for (BaseApi api : handlers) {
            ICallback callback = resultCallbacks.get(api);
            if (callback != null) {
                api.onActivityResult(requestCode, resultCode, data, callback);
            }
        }
    }

    /**
     * Calls onDestroy on every handler in registration order.
     */
    public void onDestroy() {
        for (BaseApi api : handlers) {
            api.onDestroy();
        }
    }

    /**
     * Runs call on the calling thread against AppletManager's IPC service; name is only logged and
     * call's return value is dropped.
     */
    public void callIpc(String name, Function1<AppIpcService, Object> call) {
        FinAppTrace.d(TAG, "callIpc " + name);
        call.invoke(AppletManager.INSTANCE.getIpcService());
    }

    /**
     * Does exactly what callIpc does, on the same thread.
     */
    public void callInMainProcess(String name, Function1<AppIpcService, Object> call) {
        callIpc(name, call);
    }

    /**
     * The applet's own folders: its unpacked package, stored files, user data and temp files.
     */
    public static class AppConfig {

        private final String appId;

        AppConfig(String appId) {
            this.appId = appId;
        }

        public String getAppSourcePath(Context context) {
            return StorageUtil.getAppletSourcePath(context, appId);
        }

        public String getStoreDirPath(Context context) {
            return StorageUtil.getAppletStorePath(context, appId);
        }

        /** Where uploadFile finds the applet's finfile:// files: the temp files it chose or downloaded. */
        public String getFileStoreDir(Context context) {
            return getTempDirPath(context);
        }

        public String getUserDataPath(Context context) {
            return StorageUtil.getAppletUserDataPath(context, appId);
        }

        public String getTempDirPath(Context context) {
            return StorageUtil.getAppletTempPath(context, appId);
        }

        /**
         * The same folder as getTempDirPath and getFileStoreDir, so a file placed there is found
         * under any of these names.
         */
        public String getMiniAppTempPath(Context context) {
            return getTempDirPath(context);
        }
    }
}
