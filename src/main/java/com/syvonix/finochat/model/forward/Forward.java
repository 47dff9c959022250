package com.syvonix.finochat.model.forward;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something picked in the chat selector to forward; type is "FORWARD_TYPE_MESSAGE"
 * (a MessageForward) or "FORWARD_TYPE_KNOWLEDGE" (a KnowledgeForward).
 */
public abstract class Forward implements Parcelable {
    public String type;

    protected Forward(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
    }
}
