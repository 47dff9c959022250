package com.syvonix.lib.applet.interfaces;

import org.json.JSONObject;

/**
 * The answer of a JS API handler: the result goes back to the applet page that called it.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail();

    void onCancel();
}
