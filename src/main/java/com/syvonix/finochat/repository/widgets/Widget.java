package com.syvonix.finochat.repository.widgets;

import com.google.gson.Gson;

import java.util.Map;

import org.gallarel.androidsdk.rest.model.Event;

/**
 * A room widget: a widget state event (its state key is the widget id).
 */
public class Widget {

    /**
     * The content of a widget state event.
     */
    public static class WidgetContent {
        public String type;
        public String url;
        public String name;
        public Map<String, Object> data;
    }

    private final String mWidgetId;
    private final String mRoomId;
    private final long mTs;
    private final WidgetContent mWidgetContent;

    public Widget(Event event) {
        mWidgetId = event.stateKey;
        mRoomId = event.roomId;
        mTs = event.originServerTs;
        WidgetContent content = event.content == null ? null : new Gson().fromJson(event.content, WidgetContent.class);
        mWidgetContent = content == null ? new WidgetContent() : content;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public long getTs() {
        return mTs;
    }

    public WidgetContent getWidgetContent() {
        return mWidgetContent;
    }

    /**
     * A widget whose state was emptied has been removed.
     */
    public boolean isActive() {
        return mWidgetContent.type != null && mWidgetContent.url != null;
    }
}
