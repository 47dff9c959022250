/*
 * A tagged user, identified by target fcid, with an optional remark. It is parcelled as two
 * strings in a fixed order, and TagResult writes and reads these pairs inline inside its own
 * parcel.
 */
package com.syvonix.finochat.model.tags

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@SuppressLint("ParcelCreator")
class TagUser(@SerializedName("toFcid") val toFcid: String?,
              @SerializedName("remark") val remark: String?) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    /**
     * Only toFcid decides equality; TextUtils.equals treats two nulls as equal, so users with
     * different remarks but the same id are one user.
     */
    override fun equals(other: Any?): Boolean {
        return if (other !is TagUser)
            false
        else
            TextUtils.equals(other.toFcid, toFcid)
    }

    /**
     * Matches equals: a null toFcid hashes to 0, just as two null ids compare equal.
     */
    override fun hashCode(): Int {
        return toFcid?.hashCode() ?: 0
    }

    /**
     * Order is toFcid then remark, and createFromParcel reads in that same order.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.let {
            it.writeString(toFcid)
            it.writeString(remark)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TagUser> {
            override fun createFromParcel(parcel: Parcel): TagUser {
                return TagUser(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<out TagUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}
