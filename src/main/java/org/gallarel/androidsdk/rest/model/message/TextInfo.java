package org.gallarel.androidsdk.rest.model.message;

public class TextInfo {

    public String mimetype;

    /**
     * Deep copy of the object
     *
     * @return deep copy of the object
     */
    public TextInfo deepCopy() {
        TextInfo textInfo = new TextInfo();
        // mimetype is an immutable String, so sharing the reference is enough.
        textInfo.mimetype = mimetype;
        return textInfo;
    }
}
