package org.gallarel.androidsdk.rest.callback;

public class RestAdapterCallback<T> {
}
