/*
 * Parcels a tag name together with the friends carrying it. The string is written before the list,
 * and createFromParcel reads them back in that same order, rebuilding each member through
 * Friend.CREATOR.
 */
package com.syvonix.finochat.model.contact

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.finochat.model.db.Friend

/**
 * A contact tag (its full name, "fino@" prefix included) and the friends carrying it.
 */
@SuppressLint("ParcelCreator")
class Tag(val tag: String, val members: List<Friend>?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tag)
        parcel.writeTypedList(members)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Tag> {
            override fun createFromParcel(parcel: Parcel): Tag {
                // The !! throws if the name comes back null; a null members list comes back null.
                return Tag(parcel.readString()!!, parcel.createTypedArrayList(Friend.CREATOR))
            }

            override fun newArray(size: Int): Array<Tag?> {
                return arrayOfNulls(size)
            }
        }
    }
}
