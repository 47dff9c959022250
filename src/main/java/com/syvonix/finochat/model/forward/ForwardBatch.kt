/*
 * Forwards several messages from one room, each kept as its own content JSON string, and carries
 * them through an Intent as a Parcelable.
 */
package com.syvonix.finochat.model.forward

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Several messages (each a message content JSON) from one room, forwarded one by one.
 */
@SuppressLint("ParcelCreator")
class ForwardBatch(val eventContent: List<String>, val fromRoomId: String?) : BaseForwardModel() {

    /**
     * The class's own fields go first and the base destination fields last. createFromParcel reads
     * them in the same order, so changing either side breaks the other.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(eventContent)
        dest.writeString(fromRoomId)
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ForwardBatch> {
            override fun createFromParcel(parcel: Parcel): ForwardBatch {
                // The list was written non-null, so if it comes back null, the !! throws.
                return ForwardBatch(parcel.createStringArrayList()!!, parcel.readString()).apply { readFromParcel(parcel) }
            }

            override fun newArray(size: Int): Array<ForwardBatch?> {
                return arrayOfNulls(size)
            }
        }
    }
}
