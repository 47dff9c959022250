/*
 * Pairs a type tag with an arbitrary JSON value and two integer positions, and carries them
 * through a Parcel. Parcel has no way to store a JsonElement directly, so the value is written as
 * JSON text and parsed back when read.
 */
package org.gallarel.androidsdk.rest.model.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Signal implements Parcelable {

    public String type;

    public JsonElement val;

    public int start;

    public int end;

    public Signal(String type, JsonElement val, int start, int end) {
        this.type = type;
        this.val = val;
        this.start = start;
        this.end = end;
    }

    /**
     * Convenience form in which both positions default to 0.
     */
    public Signal(String type, JsonElement val) {
        this(type, val, 0, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        // Serialises the value to JSON text so that it travels as a plain Parcel string.
        dest.writeString(new Gson().toJson(val));
        dest.writeInt(this.start);
        dest.writeInt(this.end);
    }

    protected Signal(Parcel in) {
        this.type = in.readString();
        String valJson =  in.readString();
        // A missing string is replaced with empty text so that the parser never receives null.
        if (valJson == null) {
            valJson = "";
        }
        this.val = new JsonParser().parse(valJson);
        this.start = in.readInt();
        this.end = in.readInt();
    }

    public static final Creator<Signal> CREATOR = new Creator<Signal>() {
        @Override
        public Signal createFromParcel(Parcel source) {
            return new Signal(source);
        }

        @Override
        public Signal[] newArray(int size) {
            return new Signal[size];
        }
    };

    /**
     * Known values for the type field.
     */
    public static final String SIGNAL_TYPE_AT = "@";

    public static final String SIGNAL_TYPE_CHANNEL = "#";
}
