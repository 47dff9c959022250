/*
 * Wraps one nullable string so it can pass through a Parcel; the parcel holds only that string,
 * written by writeToParcel and read back by CREATOR.
 */
package com.syvonix.finochat.model.share

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Shared message content (a SharedMessageContent JSON) picked in the chat selector.
 */
@SuppressLint("ParcelCreator")
class SharedContent(val content: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SharedContent> {
            override fun createFromParcel(parcel: Parcel): SharedContent {
                // A null written by writeToParcel reads back here as null.
                return SharedContent(parcel.readString())
            }

            override fun newArray(size: Int): Array<SharedContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
