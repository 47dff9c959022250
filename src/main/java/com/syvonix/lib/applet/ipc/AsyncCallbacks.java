package com.syvonix.lib.applet.ipc;

/**
 * Callbacks the host side of the runtime answers with.
 */
public interface AsyncCallbacks {

    interface ShareResultListener {
        void onFailure();

        void onSuccess(String result);

        void onCancel();
    }
}
