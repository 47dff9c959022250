// Stand-in for com.github.lzyzsd:jsbridge (BridgeHandler), which no registry serves.
package com.github.lzyzsd.jsbridge;

/**
 * A Java handler that the page calls by name; it answers through the given function.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
