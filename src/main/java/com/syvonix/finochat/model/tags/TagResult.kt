/*
 * Models one tag with the users carrying it, read from Gson and passed between components through
 * Parcel or Java serialization. The Parcel layout written by writeToParcel must match the read
 * order in CREATOR, and each user is written inline by TagUser's own parcel code. Identity is the
 * tag name plus its type, so the user list never affects equality.
 */
package com.syvonix.finochat.model.tags

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.finochat.components.text.CharacterParser
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@SuppressLint("ParcelCreator")
class TagResult(
        @SerializedName("tag") val tag: String?,
        @SerializedName("result") val result: ArrayList<TagUser>?,
        @SerializedName("type") val type: Int
) : Parcelable, Serializable {
    /**
     * Transient, so Java serialization skips it and Gson skips it by default; it is also not
     * parcelled, so letter recomputes it after a copy.
     */
    @Transient private var firstLetter: String? = ""

    /**
     * Only tag and type are compared, so two results with different user lists are equal; hashCode
     * follows the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        return other is TagResult && tag == other.tag && type == other.type
    }

    override fun hashCode(): Int {
        return (tag?.hashCode() ?: 0) + type.hashCode() * 31
    }

    override fun describeContents(): Int = 0

    /**
     * Layout is tag, a presence flag, then the size and users only when the flag is 1, then type.
     * For example, two users write tag, 1, 2, user1, user2, type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            it.writeString(tag)
            result?.let { list ->
                it.writeInt(1)
                it.writeInt(list.size)
                list.forEach { user ->
                    user.writeToParcel(it, 0)
                }
            } ?: run {
                it.writeInt(0)
            }
            it.writeInt(type)
        }
    }

    /**
     * Cached on first use; if the spelling comes back blank, it is recomputed on every call.
     */
    val letter: String
        get() {
            if (firstLetter.isNullOrBlank()) {
                val spelling = CharacterParser.getInstance().getSpelling(tag?.toLowerCase() ?: "")
                firstLetter = spelling.toUpperCase()
            }
            return firstLetter ?: ""
        }

    companion object {
        /* 用户自定义tag */
        const val TAG_RESULT_TYPE_CUST = 1
        /* 系统预设tag */
        const val TAG_RESULT_TYPE_SYS = 2
        @JvmField
        val CREATOR = object : Parcelable.Creator<TagResult> {
            // Kotlin evaluates the arguments left to right, so the flag and list are read before
            // the final int, matching the write order.
            override fun createFromParcel(parcel: Parcel): TagResult = TagResult(
                    parcel.readString(),
                    parcel.readInt().takeIf { it != 0 }?.let {
                        // 标记之后是列表长度
                        val size = parcel.readInt()
                        ArrayList<TagUser>(size).apply {
                            // Loops size times; a size of zero gives an empty list, which differs
                            // from the null result produced by a zero flag.
                            for (k in size downTo 1) {
                                add(TagUser.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }, parcel.readInt())

            override fun newArray(size: Int): Array<TagResult?> = arrayOfNulls(size)
        }
    }
}
