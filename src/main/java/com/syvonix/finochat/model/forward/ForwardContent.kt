/*
 * Carries one message's content JSON, and its source room when known, through an Intent as a
 * Parcelable.
 */
package com.syvonix.finochat.model.forward

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * A message's content JSON (or a whole event's JSON) to forward; roomId is the room it comes from.
 */
@SuppressLint("ParcelCreator")
class ForwardContent(val content: String?, val roomId: String? = null) : BaseForwardModel() {

    /**
     * A null content or roomId is written as a null string and read back as null, so both survive
     * the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content)
        dest.writeString(roomId)
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ForwardContent> {
            override fun createFromParcel(parcel: Parcel): ForwardContent {
                // Both strings are passed on as read, without !!, since either may be null. The
                // base fields follow them.
                return ForwardContent(parcel.readString(), parcel.readString()).apply { readFromParcel(parcel) }
            }

            override fun newArray(size: Int): Array<ForwardContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
