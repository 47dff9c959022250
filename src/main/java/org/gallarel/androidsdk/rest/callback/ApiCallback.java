package org.gallarel.androidsdk.rest.callback;

/**
 * Result of an asynchronous request: the answer on success, else one of the failures.
 */
public interface ApiCallback<T> extends ApiFailureCallback {

    void onSuccess(T info);
}
