/*
 * Parcelable pair of inviter and roomId that writes and reads its two strings itself, in a fixed
 * order.
 */
package com.syvonix.finochatmessage.model

import android.os.Parcel
import android.os.Parcelable

data class ChannelSignalVal(val inviter: String, val roomId: String):Parcelable{
    override fun describeContents(): Int =0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(inviter)
            writeString(roomId)
        }
    }
    /**
     * Android looks up this companion by the name CREATOR when it rebuilds the object from a
     * parcel.
     */
    companion object CREATOR : Parcelable.Creator<ChannelSignalVal> {
        override fun createFromParcel(parcel: Parcel): ChannelSignalVal {
            // The fields are read in the order writeToParcel wrote them, and a null string read
            // back throws here.
            return ChannelSignalVal(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ChannelSignalVal?> {
            return arrayOfNulls(size)
        }
    }

}
