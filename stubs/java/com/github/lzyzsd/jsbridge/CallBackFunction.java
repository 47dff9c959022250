// Stand-in for com.github.lzyzsd:jsbridge (CallBackFunction), which no registry serves.
package com.github.lzyzsd.jsbridge;

/**
 * Receives the reply of the other side of the bridge.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
