/*
 * Carries a shared web page, its address plus optional preview fields, through a Parcel; the five
 * strings are written and read in one fixed order, from title to source.
 */
package com.syvonix.finochat.model.share

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * A shared web page: its address and the preview fields sent in the m.url message.
 */
@SuppressLint("ParcelCreator")
class SharedUrl(
    val title: String?,
    val description: String?,
    val url: String,
    val imageUrl: String?,
    val source: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(url)
        parcel.writeString(imageUrl)
        parcel.writeString(source)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SharedUrl> {
            override fun createFromParcel(parcel: Parcel): SharedUrl {
                // url is the only non-null field, so the !! holds for a parcel written by this
                // class; a null in that slot would throw here.
                return SharedUrl(parcel.readString(), parcel.readString(), parcel.readString()!!,
                    parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<SharedUrl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
