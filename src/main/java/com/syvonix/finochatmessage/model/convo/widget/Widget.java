package com.syvonix.finochatmessage.model.convo.widget;

import java.util.List;

/**
 * A display widget (header, footer, item, kvlist, line, thumbnail, hypertext); params.action
 * ("sendMessage", "sendConvReply", "href") makes it clickable.
 */
public class Widget extends BaseWidget {

    public String title;

    public WidgetParams params;

    public static class WidgetParams {

        public String title;

        public String action;

        public String href;

        public String url;

        public String icon;

        public String date;

        public String color;

        public List<KeyValue> items;
    }

    /**
     * One row of a kvlist, with optional colours for the key and the value.
     */
    public static class KeyValue {

        public String key;

        public String value;

        public String kcolor;

        public String vcolor;
    }
}
