/*
 * Carries an event id and the room it lives in through an Intent, so that event can be forwarded
 * as it is.
 */
package com.syvonix.finochat.model.forward

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * An event, found by its id in the room it comes from, to forward as is.
 */
@SuppressLint("ParcelCreator")
class ForwardEventId(val eventId: String, val fromRoomId: String) : BaseForwardModel() {

    /**
     * Both strings go before the base fields, in the order createFromParcel reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(eventId)
        dest.writeString(fromRoomId)
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ForwardEventId> {
            override fun createFromParcel(parcel: Parcel): ForwardEventId {
                // The constructor takes two non-null strings, so !! throws if the parcel holds
                // null where either id should be.
                return ForwardEventId(parcel.readString()!!, parcel.readString()!!).apply { readFromParcel(parcel) }
            }

            override fun newArray(size: Int): Array<ForwardEventId?> {
                return arrayOfNulls(size)
            }
        }
    }
}
