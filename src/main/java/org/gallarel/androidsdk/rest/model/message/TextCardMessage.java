package org.gallarel.androidsdk.rest.model.message;

/**
 * A text card with a button (m.textcard).
 */
public class TextCardMessage extends Message {
    public static final String MSGTYPE_TEXT_CARD = "m.textcard";

    public TextCardInfo info;

    public TextCardMessage() {
        msgtype = MSGTYPE_TEXT_CARD;
    }
}
