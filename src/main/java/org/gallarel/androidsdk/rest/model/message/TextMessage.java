package org.gallarel.androidsdk.rest.model.message;

public class TextMessage extends MediaMessage {

    public TextInfo info;

    /**
     * Deep copy of the object
     *
     * @return deep copy of the object
     */
    public TextMessage deepCopy() {
        TextMessage textMessage = new TextMessage();
        copyTo(textMessage);
        if (null != info) {
            textMessage.info = info.deepCopy();
        }
        return textMessage;
    }
}
