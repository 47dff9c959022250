package org.gallarel.androidsdk.rest.model;

import org.gallarel.androidsdk.rest.model.message.Message;

/**
 * A message of a bot conversation: the conversation's version and message id, and, for the user's
 * answer (fc.convo.reply), the reply and whether it is hidden.
 */
public class BaseConvoMessage extends Message {
    public static final String MSGTYPE_CONVO_REPLY = "fc.convo.reply";

    public String version;

    public String msgid;

    public Boolean hide;

    public ConvoReplyMessage reply;
}
