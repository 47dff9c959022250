/*
 * Carries one event id through an Intent as a Parcelable under the type FORWARD_TYPE_MESSAGE.
 */
package com.syvonix.finochat.model.forward;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Forwards the event eventId of the room the selector was opened from.
 */
public class MessageForward extends Forward {
    public String eventId;

    public MessageForward(String eventId) {
        super("FORWARD_TYPE_MESSAGE");
        this.eventId = eventId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type string from Forward goes first and the event id after it, which is the layout
        // createFromParcel expects.
        super.writeToParcel(dest, flags);
        dest.writeString(eventId);
    }

    public static final Parcelable.Creator<MessageForward> CREATOR = new Parcelable.Creator<MessageForward>() {
        @Override
        public MessageForward createFromParcel(Parcel in) {
            // Discards the type string that Forward.writeToParcel put first. The constructor sets
            // the same type, and the event id follows it.
            in.readString();
            return new MessageForward(in.readString());
        }

        @Override
        public MessageForward[] newArray(int size) {
            return new MessageForward[size];
        }
    };
}
