// Stand-in for the Tencent QQ open SDK (com.tencent.open.utils.HttpUtils), which no registry serves:
// only the two exceptions that IRequestListener names.
package com.tencent.open.utils;

public class HttpUtils {

    public static class HttpStatusException extends Exception {

        public HttpStatusException(String message) {
            super(message);
        }
    }

    public static class NetworkUnavailableException extends Exception {

        public NetworkUnavailableException(String message) {
            super(message);
        }
    }
}
