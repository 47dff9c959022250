/*
 * Holds one upload visibility choice, an icon resource, its label and its type code, and passes it
 * through a Parcel as an int and then two strings.
 */
package com.syvonix.finochat.model.space

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

/**
 * Where an uploaded shared-disk file may be seen: type "1" inside the organization, "2" also
 * outside it.
 */
data class NetDiskType(@DrawableRes val iconRes: Int, val name: String, val type: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(iconRes)
        parcel.writeString(name)
        parcel.writeString(type)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NetDiskType> {
            // A null string read back becomes an empty string, so name and type stay non-null.
            override fun createFromParcel(parcel: Parcel): NetDiskType =
                NetDiskType(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "")

            override fun newArray(size: Int): Array<NetDiskType?> = arrayOfNulls(size)
        }
    }
}
