package org.gallarel.androidsdk.rest.model.message;

/**
 * The text and button of a text card.
 */
public class TextCardInfo {
    public String title;

    public String desc;

    public String btnText;

    public String url;
}
