/*
 * Parcels two string lists, ids and names, each written as its length followed by its elements.
 * For example, ids [a, b] and names [x] give 2, a, b, 1, x. Nothing requires the two lists to
 * match in size. ChatsModel writes these inline and reads them back through CREATOR, so the write
 * and read order must stay in step.
 */
package com.syvonix.finochat.netdisk.select.chat.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

@SuppressLint("ParcelCreator")
class MembersModel(val ids: ArrayList<String>, val names: ArrayList<String>) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ids.size)
        for (id in ids) {
            dest.writeString(id)
        }
        dest.writeInt(names.size)
        for (name in names) {
            dest.writeString(name)
        }
    }

    class Creator : Parcelable.Creator<MembersModel> {
        override fun createFromParcel(source: Parcel): MembersModel {
            val idCount = source.readInt()
            val ids = ArrayList<String>(idCount)
            for (i in 0 until idCount) {
                // A null string comes back as an empty string, so the list length is kept.
                ids.add(source.readString() ?: "")
            }

            val nameCount = source.readInt()
            val names = ArrayList<String>(nameCount)
            for (i in 0 until nameCount) {
                names.add(source.readString() ?: "")
            }

            return MembersModel(ids, names)
        }

        override fun newArray(size: Int): Array<MembersModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Delegating to a Creator instance gives Android the static CREATOR field it looks up when
     * rebuilding this type.
     */
    companion object CREATOR : Parcelable.Creator<MembersModel> by MembersModel.Creator()
}
