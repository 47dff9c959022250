package com.syvonix.finochatmessage.model.convo.models;

import org.gallarel.androidsdk.rest.model.BaseConvoMessage;

/**
 * A bot card message (msgtype fc.convo.ui): the conversation fields of BaseConvoMessage and the
 * card's layout, which ConvoLayoutFactory reads into the ConvoLayout subclass its "type" names.
 */
public class ConvoMessage extends BaseConvoMessage {

    public ConvoLayout layout;
}
