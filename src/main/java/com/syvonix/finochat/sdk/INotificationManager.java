/*
 * Declares a keyed observer registry. Observers are added and removed per string key, hasObserver
 * checks a key, and notifyEvent posts a key with a map of values that an Observer receives in
 * onEvent.
 */
package com.syvonix.finochat.sdk;

import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.Map;

/**
 * Events by key ("fino.logout", ...) that the host app observes.
 */
public interface INotificationManager extends IProvider {

    void addObserver(String key, Observer observer);

    void removeObserver(String key, Observer observer);

    boolean hasObserver(String key);

    void notifyEvent(String key, Map<String, Object> map);

    interface Observer {
        void onEvent(String key, Map<String, Object> map);
    }
}
