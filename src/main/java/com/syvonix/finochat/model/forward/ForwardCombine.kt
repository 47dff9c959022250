/*
 * Carries one combined message, several messages merged into one JSON string, through an Intent as
 * a Parcelable.
 */
package com.syvonix.finochat.model.forward

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Several messages merged into one combine-forward message (its JSON is eventContent).
 */
@SuppressLint("ParcelCreator")
class ForwardCombine(val eventContent: String, val fromRoomId: String?) : BaseForwardModel() {

    /**
     * Writes eventContent and fromRoomId before the base fields, matching the order
     * createFromParcel reads them in.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(eventContent)
        dest.writeString(fromRoomId)
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ForwardCombine> {
            override fun createFromParcel(parcel: Parcel): ForwardCombine {
                // readFromParcel runs inside apply, after the constructor, because the base fields
                // sit after this class's two strings.
                return ForwardCombine(parcel.readString()!!, parcel.readString()).apply { readFromParcel(parcel) }
            }

            override fun newArray(size: Int): Array<ForwardCombine?> {
                return arrayOfNulls(size)
            }
        }
    }
}
