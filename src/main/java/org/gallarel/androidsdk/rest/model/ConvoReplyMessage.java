package org.gallarel.androidsdk.rest.model;

public class ConvoReplyMessage extends BaseConvoMessage {
}
