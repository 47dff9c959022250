/*
 * Models a table message: the constructor sets the list msgtype, and info holds the rows.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * A table of values (m.list).
 */
public class ListMessage extends Message {
    public static final String MSGTYPE_LIST = "m.list";

    public ListInfo info;

    public ListMessage() {
        msgtype = MSGTYPE_LIST;
    }
}
