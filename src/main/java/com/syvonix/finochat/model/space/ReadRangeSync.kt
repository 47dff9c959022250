package com.syvonix.finochat.model.space

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * The users allowed to read a protected file; ReadRangeActivity posts it on RxBus when the
 * choice is made.
 */
data class ReadRangeSync(val userList: ArrayList<String>?) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(userList)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReadRangeSync> {
            override fun createFromParcel(parcel: Parcel): ReadRangeSync =
                ReadRangeSync(parcel.createStringArrayList())

            override fun newArray(size: Int): Array<ReadRangeSync?> = arrayOfNulls(size)
        }
    }
}
