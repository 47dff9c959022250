package org.gallarel.androidsdk.rest.model.message;

public class BusinessCardMessage extends Message {
    public BusinessCardInfo info;
}
