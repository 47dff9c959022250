package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * A JS API handler: answers the events that apis() names; AppApiManager routes each call by name.
 */
public abstract class BaseApi {

    /** Posts a handler's answer to the main thread. */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String[] apis();

    public abstract void invoke(String event, JSONObject param, ICallback callback);

    public void onCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }

    public void onDestroy() {
    }
}
