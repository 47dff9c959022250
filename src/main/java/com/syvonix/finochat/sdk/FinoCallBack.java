package com.syvonix.finochat.sdk;

/**
 * Result of an SDK call: one onSuccess or one onError, with onProgress reports before it.
 */
public interface FinoCallBack<T> {

    void onSuccess(T data);

    void onError(int code, String error);

    default void onProgress(int progress, String status) {
    }
}
