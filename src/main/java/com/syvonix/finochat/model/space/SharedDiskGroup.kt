/*
 * Passes a shared disk's id and name through a Parcel, both as strings, in that order.
 */
package com.syvonix.finochat.model.space

import android.os.Parcel
import android.os.Parcelable

/**
 * A shared disk; the id "" stands for all of them.
 */
data class SharedDiskGroup(val id: String, val name: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SharedDiskGroup> {
            // A null read from the parcel turns into an empty string, keeping both properties
            // non-null as the constructor requires.
            override fun createFromParcel(parcel: Parcel): SharedDiskGroup =
                SharedDiskGroup(parcel.readString() ?: "", parcel.readString() ?: "")

            override fun newArray(size: Int): Array<SharedDiskGroup?> = arrayOfNulls(size)
        }
    }
}
