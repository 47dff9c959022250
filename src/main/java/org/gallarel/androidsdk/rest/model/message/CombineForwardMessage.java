package org.gallarel.androidsdk.rest.model.message;

public class CombineForwardMessage extends Message {
}
