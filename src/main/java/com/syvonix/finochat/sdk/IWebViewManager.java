package com.syvonix.finochat.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.syvonix.finchat.JsBridgeKt;

import java.util.List;

/**
 * The SDK's web view: the JS handlers the host app adds, calls into the page's JS, and starting it.
 */
public interface IWebViewManager extends IProvider {

    void registerHandler(WebViewHandler handler);

    void unregisterHandler(WebViewHandler handler);

    void registerHandlers(List<WebViewHandler> handlers);

    void unregisterHandlers(List<WebViewHandler> handlers);

    List<WebViewHandler> getHandlers();

    void clearHandlers();

    /**
     * Calls the JS handler functionInJs of the open page with param; responseCallback gets its answer.
     */
    void callJs(String functionInJs, String param, CallBackFunction responseCallback);

    /**
     * Evaluates functionInJs in the open page.
     */
    void callJsByRaw(String functionInJs, RawCallBack callBack);

    void registerNewIntentHandler(NewIntentHandler handler);

    void unregisterNewIntentHandler();

    NewIntentHandler getOnNewIntentHandler();

    void registerResultHandler(ResultHandler handler);

    void unregisterResultHandler();

    ResultHandler getResultHandler();

    void startWebView(Context context, String url);

    void startWebView(Context context, String url, String extra);

    void startWebView(Context context, String url, String extra, int flag);

    void startWebViewForResult(Activity activity, String url, int requestCode);

    void startWebViewForResult(Activity activity, String url, int requestCode, String extra);

    void startWebViewForResult(Activity activity, String url, int requestCode, String extra, int flag);

    void startWebViewForResult(Fragment fragment, String url, int requestCode);

    void startWebViewForResult(Fragment fragment, String url, int requestCode, String extra);

    void startWebViewForResult(Fragment fragment, String url, int requestCode, String extra, int flag);

    /**
     * A JS handler by the name the page calls it with.
     */
    class WebViewHandler {
        public final String name;
        public final Handler handler;

        public WebViewHandler(String name, Handler handler) {
            this.name = name;
            this.handler = handler;
        }
    }

    interface Handler {
        void handle(Activity activity, String data, CallbackFunction function);
    }

    /**
     * The answer to the page's call: success and error send the bridge's {code, data} / {code, error} JSON.
     */
    class CallbackFunction {
        private final CallBackFunction function;

        public CallbackFunction(CallBackFunction function) {
            this.function = function;
        }

        public void onCallBack(String data) {
            function.onCallBack(data);
        }

        public void success(Object data) {
            JsBridgeKt.success(function, data);
        }

        public void error(int code, String error) {
            JsBridgeKt.error(function, code, error);
        }
    }

    interface RawCallBack {
        void onReceiveValue(String value);
    }

    interface NewIntentHandler {
        void handle(Intent intent);

        boolean handleOnKeyDown(int keyCode, KeyEvent event);
    }

    interface ResultHandler {
        void handle(int requestCode, int resultCode, Intent data);
    }
}
