package com.syvonix.finochatmessage.model.convo.widget;

/**
 * A button; its params (by "action") tell what a tap does. expiration (epoch milliseconds, -1 or
 * missing for never) disables it once past.
 */
public class ConvButton extends BaseWidget {

    public String title;

    public Long expiration;

    public ButtonParams params;
}
