package org.gallarel.androidsdk.rest.model.message;

import com.google.gson.annotations.SerializedName;

import org.gallarel.androidsdk.rest.ProxyFor;

import java.util.List;
import java.util.Map;

/**
 * The content of a room message event (m.room.message): its msgtype and body, and the fields
 * every msgtype may carry.
 */
public class Message {
    public static final String MSGTYPE_TEXT = "m.text";
    public static final String MSGTYPE_EMOTE = "m.emote";
    public static final String MSGTYPE_NOTICE = "m.notice";
    public static final String MSGTYPE_IMAGE = "m.image";
    public static final String MSGTYPE_AUDIO = "m.audio";
    public static final String MSGTYPE_VIDEO = "m.video";
    public static final String MSGTYPE_LOCATION = "m.location";
    public static final String MSGTYPE_FILE = "m.file";

    public static final String FORMAT_MATRIX_HTML = "org.matrix.custom.html";

    public String msgtype;

    public String body;

    public String format;

    @SerializedName("formatted_body")
    public String formatted_body;

    // the mentions (@) and channels (#) in the body
    public List<Signal> signals;

    // the ids of the users an alert (m.alert) mentions
    public List<String> idlist;

    // free data attached to the message by the app
    public Map<String, Object> extra;

    // the user a bot sends this message for
    @SerializedName("proxy_for")
    public ProxyFor proxy_for;

    // the bits the app sets on a message (see the app's MessageFlag)
    public Integer flag;

    // the customer service order the message belongs to
    public String orderId;

    // shown across the whole width of the timeline, without avatar and bubble
    public Boolean fullwidth;

    public Message() {
        msgtype = MSGTYPE_TEXT;
    }

    /**
     * @return the body to display
     */
    public String dsbody() {
        return body;
    }
}
