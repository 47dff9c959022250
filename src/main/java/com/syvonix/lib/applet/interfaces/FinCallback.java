package com.syvonix.lib.applet.interfaces;

/**
 * The result of an asynchronous runtime task (init, downloads, image loads).
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int progress, String info);
}
