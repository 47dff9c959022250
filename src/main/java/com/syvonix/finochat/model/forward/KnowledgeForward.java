/*
 * Carries a knowledge-base answer through an Intent as a Parcelable under the type
 * FORWARD_TYPE_KNOWLEDGE. Unlike the BaseForwardModel subclasses, this class calls its parent's
 * writeToParcel first. That puts the type string ahead of its seven own fields.
 */
package com.syvonix.finochat.model.forward;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A knowledge-base answer to forward, sent as an m.url message: body is the message body, the
 * rest fill its url info.
 */
public class KnowledgeForward extends Forward {
    public String body;
    public String title;
    public String description;
    public String domain;
    public String url;
    public String image;
    public String source;

    public KnowledgeForward(String body, String title, String description, String domain, String url,
                            String image, String source) {
        // Fixes the type tag, so code reading Forward.type can tell this apart from a
        // MessageForward.
        super("FORWARD_TYPE_KNOWLEDGE");
        this.body = body;
        this.title = title;
        this.description = description;
        this.domain = domain;
        this.url = url;
        this.image = image;
        this.source = source;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(body);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(domain);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeString(source);
    }

    public static final Parcelable.Creator<KnowledgeForward> CREATOR = new Parcelable.Creator<KnowledgeForward>() {
        @Override
        public KnowledgeForward createFromParcel(Parcel in) {
            // Skips the type string written by Forward.writeToParcel. The constructor sets the
            // type again, but the read is still needed to move on to body.
            in.readString();
            // The seven reads follow the write order: body, title, description, domain, url,
            // image, source.
            return new KnowledgeForward(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public KnowledgeForward[] newArray(int size) {
            return new KnowledgeForward[size];
        }
    };
}
