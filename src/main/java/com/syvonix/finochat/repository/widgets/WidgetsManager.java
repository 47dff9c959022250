/*
 * Turns widget state events into Widget objects. onLiveEvent hands each incoming widget event to
 * every registered listener, and getLatestActiveJitsiWidget scans a room's current state for the
 * newest active jitsi widget. The listener set is static, is shared by all callers and is guarded
 * by its own lock. The shared instance holds no state of its own.
 */
package com.syvonix.finochat.repository.widgets;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.model.Event;

import java.util.HashSet;
import java.util.Set;

/**
 * The rooms' widgets (conference calls): the latest active Jitsi widget of a room, and the
 * listeners told of each widget event.
 */
public class WidgetsManager {

    public static final String WIDGET_EVENT_TYPE = "im.vector.modular.widgets";

    public static final String WIDGET_TYPE_JITSI = "jitsi";

    public interface onWidgetUpdateListener {
        void onWidgetUpdate(Widget widget);
    }

    private static final WidgetsManager sharedInstance = new WidgetsManager();

    /**
     * Static and used as its own lock. Being a HashSet, adding the same listener twice keeps one
     * entry, so it is called once per event.
     */
    private static final Set<onWidgetUpdateListener> mListeners = new HashSet<>();

    public static WidgetsManager getSharedInstance() {
        return sharedInstance;
    }

    public static void addListener(onWidgetUpdateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public static void removeListener(onWidgetUpdateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Tells the listeners of a widget event of the session.
     */
    public void onLiveEvent(MXSession session, Event event) {
        if (session == null || event == null || !WIDGET_EVENT_TYPE.equals(event.type)) {
            return;
        }
        Widget widget = new Widget(event);
        Set<onWidgetUpdateListener> listeners;
        synchronized (mListeners) {
            // Copied under the lock and iterated outside it. A listener can therefore add or
            // remove listeners during its callback without a ConcurrentModificationException, and
            // no callback runs while the lock is held.
            listeners = new HashSet<>(mListeners);
        }
        for (onWidgetUpdateListener listener : listeners) {
            listener.onWidgetUpdate(widget);
        }
    }

    /**
     * The room's most recent active Jitsi widget, or null.
     */
    public Widget getLatestActiveJitsiWidget(MXSession session, Room room) {
        if (session == null || room == null || room.getState() == null) {
            return null;
        }
        Widget latest = null;
        // Every state event is turned into a Widget, but only widget events get past the type
        // check.
        for (Event event : room.getState().getStateEvents()) {
            if (!WIDGET_EVENT_TYPE.equals(event.type)) {
                continue;
            }
            Widget widget = new Widget(event);
            // Widgets without a type or url count as removed and are skipped. Among the rest the
            // larger origin timestamp wins, so with ts 10 and then 10 the first one stays, and
            // with 10 and then 12 the second replaces it.
            if (widget.isActive() && WIDGET_TYPE_JITSI.equals(widget.getWidgetContent().type)
                    && (latest == null || widget.getTs() > latest.getTs())) {
                latest = widget;
            }
        }
        return latest;
    }
}
