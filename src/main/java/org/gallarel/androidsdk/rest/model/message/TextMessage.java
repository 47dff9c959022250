package org.gallarel.androidsdk.rest.model.message;

public class TextMessage extends MediaMessage {

    public TextInfo info;

    /**
     * Deep copy of the object
     *
     * @return deep copy of the object
     */
    public ImageMessage deepCopy() {
        ImageMessage textMessage = new ImageMessage();

        // Only msgtype and body are copied, and the result is an ImageMessage.
        textMessage.msgtype = msgtype;
        textMessage.body = body;
        return textMessage;
    }
}
