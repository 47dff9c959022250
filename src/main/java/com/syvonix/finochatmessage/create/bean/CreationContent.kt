/*
 * Holds the options for creating a room, which Gson maps to JSON through the serialized names and
 * which Android passes between components as a Parcelable. writeToParcel writes one int per field
 * in declaration order, and createFromParcel reads them back in that same order, so the two must
 * change together. Each nullable flag is written as a presence int, followed by a value int only
 * when the flag is not null.
 */
package com.syvonix.finochatmessage.create.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
class CreationContent(
    @SerializedName("version") val version: Int = 1,
    @SerializedName("is_secret") var is_secret: Boolean = false,
    @SerializedName("enable_forward") var enable_forward: Boolean = false,
    @SerializedName("enable_favorite") var enable_favorite: Boolean = false,
    @SerializedName("enable_snapshot") var enable_snapshot: Boolean = true,
    @SerializedName("enable_watermark") var enable_watermark: Boolean = true,
    @SerializedName("m.federate") var federate: Boolean? = null,
    @SerializedName("is_channel") var isChannel: Boolean? = null,
    @SerializedName("shareable") var shareable: Boolean? = null
) : Parcelable {
    /**
     * Returning 0 declares that none of the written fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(version)
            writeInt(if (is_secret) 1 else 0)
            writeInt(if (enable_forward) 1 else 0)
            writeInt(if (enable_favorite) 1 else 0)
            writeInt(if (enable_snapshot) 1 else 0)
            writeInt(if (enable_watermark) 1 else 0)
            // Worked example: a null federate writes a single 0, true writes 1 then 1, and false
            // writes 1 then 0, so each nullable flag takes one or two ints.
            writeInt(if (federate != null) 1 else 0)
            federate?.let { writeInt(if (it) 1 else 0) }
            writeInt(if (isChannel != null) 1 else 0)
            isChannel?.let { writeInt(if (it) 1 else 0) }
            writeInt(if (shareable != null) 1 else 0)
            shareable?.let { writeInt(if (it) 1 else 0) }
        }
    }

    companion object CREATOR : Parcelable.Creator<CreationContent> {
        override fun createFromParcel(parcel: Parcel): CreationContent {
            // The arguments are positional in constructor order, and each readInt moves the parcel
            // forward, so the reads line up with the writes; each if-expression reads a value int
            // only after a nonzero presence int.
            return CreationContent(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        /**
         * Supplies the empty typed array that Parcelable.Creator requires for arrays of this
         * class.
         */
        override fun newArray(size: Int): Array<CreationContent?> {
            return arrayOfNulls(size)
        }
    }
}
