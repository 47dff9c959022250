// Stand-in for com.github.lzyzsd:jsbridge (BridgeWebView), which no registry serves.
// Same Java API as the library; the page side is window.WebViewJavascriptBridge (init, registerHandler,
// callHandler, event WebViewJavascriptBridgeReady), carried over a JavascriptInterface instead of a URL scheme.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page and Java code call each other's handlers by name, each call with a string of
 * data and an optional reply. Messages for the page wait until the bridge script is in the page.
 */
public class BridgeWebView extends WebView {

    private static final String NATIVE_NAME = "__WebViewJavascriptBridgeNative";

    // Runs once per page: keeps the page's handlers and reply callbacks and posts its messages to NATIVE_NAME.
    private static final String BRIDGE_JS = "(function() {\n"
            + "  if (window.WebViewJavascriptBridge) { return; }\n"
            + "  var handlers = {};\n"
            + "  var callbacks = {};\n"
            + "  var uid = 0;\n"
            + "  var defaultHandler = null;\n"
            + "  function text(data) {\n"
            + "    return (data === undefined || data === null || typeof data === 'string') ? data : JSON.stringify(data);\n"
            + "  }\n"
            + "  function post(message) { window." + NATIVE_NAME + ".send(JSON.stringify(message)); }\n"
            + "  function callHandler(handlerName, data, responseCallback) {\n"
            + "    var message = { handlerName: handlerName, data: text(data) };\n"
            + "    if (responseCallback) {\n"
            + "      var callbackId = 'cb_' + (++uid) + '_' + new Date().getTime();\n"
            + "      callbacks[callbackId] = responseCallback;\n"
            + "      message.callbackId = callbackId;\n"
            + "    }\n"
            + "    post(message);\n"
            + "  }\n"
            + "  function handleMessageFromNative(message) {\n"
            + "    if (message.responseId) {\n"
            + "      var callback = callbacks[message.responseId];\n"
            + "      if (callback) { delete callbacks[message.responseId]; callback(message.responseData); }\n"
            + "      return;\n"
            + "    }\n"
            + "    var responseCallback = function() {};\n"
            + "    if (message.callbackId) {\n"
            + "      var callbackId = message.callbackId;\n"
            + "      responseCallback = function(responseData) {\n"
            + "        post({ responseId: callbackId, responseData: text(responseData) });\n"
            + "      };\n"
            + "    }\n"
            + "    var handler = handlers[message.handlerName] || defaultHandler;\n"
            + "    if (handler) {\n"
            + "      try { handler(message.data, responseCallback); } catch (e) { console.log('WebViewJavascriptBridge: ' + e); }\n"
            + "    }\n"
            + "  }\n"
            + "  window.WebViewJavascriptBridge = {\n"
            + "    init: function(handler) { defaultHandler = handler; },\n"
            + "    registerHandler: function(handlerName, handler) { handlers[handlerName] = handler; },\n"
            + "    callHandler: callHandler,\n"
            + "    _handleMessageFromNative: handleMessageFromNative\n"
            + "  };\n"
            + "  var readyEvent = document.createEvent('Events');\n"
            + "  readyEvent.initEvent('WebViewJavascriptBridgeReady');\n"
            + "  readyEvent.bridge = window.WebViewJavascriptBridge;\n"
            + "  document.dispatchEvent(readyEvent);\n"
            + "})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private List<JSONObject> startupMessages = new ArrayList<>();
    private boolean bridgeLoaded = false;
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeChannel(), NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /**
     * Registers a handler the page calls by name; a later handler of the same name replaces it.
     */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the page's handler of that name with data; the page's reply reaches callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "java_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        dispatchMessage(message);
    }

    void onPageStarted() {
        bridgeLoaded = false;
    }

    void injectBridge() {
        evaluateJavascript(BRIDGE_JS, null);
        bridgeLoaded = true;
        List<JSONObject> messages = startupMessages;
        startupMessages = new ArrayList<>();
        for (JSONObject message : messages) {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(final JSONObject message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    dispatchMessage(message);
                }
            });
            return;
        }
        if (!bridgeLoaded) {
            startupMessages.add(message);
            return;
        }
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message.toString() + ");", null);
    }

    private void receiveMessage(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        String responseId = text(message, "responseId");
        if (responseId != null) {
            CallBackFunction callBack = responseCallbacks.remove(responseId);
            if (callBack != null) {
                callBack.onCallBack(text(message, "responseData"));
            }
            return;
        }
        final String callbackId = text(message, "callbackId");
        CallBackFunction reply = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                dispatchMessage(response);
            }
        };
        // A message with no handler name finds no handler here and gets no reply, while the
        // library hands such a message to its default handler.
        BridgeHandler handler = handlers.get(text(message, "handlerName"));
        if (handler != null) {
            handler.handler(text(message, "data"), reply);
        }
    }

    private static String text(JSONObject message, String key) {
        return message.isNull(key) ? null : message.optString(key);
    }

    private final class NativeChannel {

        @JavascriptInterface
        public void send(final String json) {
            post(new Runnable() {
                @Override
                public void run() {
                    receiveMessage(json);
                }
            });
        }
    }
}
