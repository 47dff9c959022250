package org.gallarel.androidsdk.rest.model.message;

/**
 * A contact card (m.businesscard) of the user in info.
 */
public class BusinessCardMessage extends Message {
    public static final String MSGTYPE_BUSINESS_CARD = "m.businesscard";

    public BusinessCardInfo info;

    public BusinessCardMessage() {
        msgtype = MSGTYPE_BUSINESS_CARD;
    }
}
