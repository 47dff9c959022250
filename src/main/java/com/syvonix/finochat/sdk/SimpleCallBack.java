package com.syvonix.finochat.sdk;

/**
 * A FinoCallBack for callers that only want the result, not the progress.
 */
public abstract class SimpleCallBack<T> implements FinoCallBack<T> {

    /**
     * Errors are ignored unless a caller overrides this.
     */
    @Override
    public void onError(int code, String error) {
    }
}
