/*
 * Carries a link's preview fields through an Intent as a Parcelable; every field may be null.
 */
package com.syvonix.finochat.model.forward

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * A link to forward, sent as an m.url message with these preview fields; urlStr is the page's own
 * address.
 */
@SuppressLint("ParcelCreator")
class ForwardUrl(val title: String?, val description: String?, val url: String?, val imageUrl: String?,
                 val source: String?, val domain: String? = null, val urlStr: String? = null) : BaseForwardModel() {

    /**
     * Seven strings go out in constructor order before the base fields. createFromParcel reads
     * seven back by position, so adding, dropping or reordering a field must change both sides
     * together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(url)
        dest.writeString(imageUrl)
        dest.writeString(source)
        dest.writeString(domain)
        dest.writeString(urlStr)
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ForwardUrl> {
            override fun createFromParcel(parcel: Parcel): ForwardUrl {
                // Each readString fills the matching constructor slot by position, so domain and
                // urlStr come back null when they were written null, the same as their defaults.
                return ForwardUrl(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                        parcel.readString(), parcel.readString(), parcel.readString()).apply { readFromParcel(parcel) }
            }

            override fun newArray(size: Int): Array<ForwardUrl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
