package com.syvonix.finochat.sdk;

/**
 * A FinoCallBack for callers that only want the result, not the progress.
 */
public abstract class SimpleCallBack<T> implements FinoCallBack<T> {
}
