/*
 * Carries a map of string keys to MembersModel through a Parcel. It writes the entry count and
 * then each key followed by its members, and the nested Creator reads them back in that same
 * order.
 */
package com.syvonix.finochat.netdisk.select.chat.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.util.HashMap

@SuppressLint("ParcelCreator")
class ChatsModel(val map: HashMap<String, MembersModel>) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(map.size)
        for ((key, value) in map) {
            dest.writeString(key)
            // The nested model is written inline, with no class name, so reading must call
            // MembersModel.CREATOR directly at this point.
            value.writeToParcel(dest, 0)
        }
    }

    class Creator :Parcelable.Creator<ChatsModel> {
        override fun createFromParcel(source: Parcel): ChatsModel {
            val size = source.readInt()
            val temp = HashMap<String, MembersModel>(size)
            for (i in 0 until size) {
                // A null key comes back as an empty string.
                val key = source.readString() ?: ""
                val value = MembersModel.CREATOR.createFromParcel(source)
                temp[key] = value
            }
            return ChatsModel(temp);
        }

        override fun newArray(size: Int): Array<ChatsModel?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * The companion named CREATOR delegates to a Creator instance and supplies the static CREATOR
     * field Android uses to rebuild the object.
     */
    companion object CREATOR : Parcelable.Creator<ChatsModel> by Creator()
}
