package org.gallarel.androidsdk.rest.model.message;

public class TextCardMessage extends Message {
}
