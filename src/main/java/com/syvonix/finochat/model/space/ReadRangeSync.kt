package com.syvonix.finochat.model.space

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * The users allowed to read a protected file; ReadRangeActivity posts it on RxBus when the
 * choice is made.
 */
data class ReadRangeSync(val userList: ArrayList<String>?, val info: Info? = Info()) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(userList)
        parcel.writeSerializable(info)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReadRangeSync> {
            override fun createFromParcel(parcel: Parcel): ReadRangeSync =
                ReadRangeSync(parcel.createStringArrayList(), parcel.readSerializable() as Info?)

            override fun newArray(size: Int): Array<ReadRangeSync?> = arrayOfNulls(size)
        }
    }

    /**
     * How the users were chosen, so ReadRangeActivity can show the choice again: by tag (tag to
     * user ids), by group chat (room id to user ids) and by contact (ids at index 0, names at 1).
     */
    class Info(
        val tag: Tag? = Tag(),
        val group: Group? = Group(),
        val contact: Contact? = Contact()
    ) : Serializable

    class Tag(
        var tag_info: HashMap<String, ArrayList<String>>? = null,
        var userId: ArrayList<String>? = null,
        var display_name: String? = null
    ) : Serializable

    class Group(
        var group_info: HashMap<String, ArrayList<String>>? = null,
        var userId: ArrayList<String>? = null,
        var display_name: String? = null
    ) : Serializable

    class Contact(
        var contact_info: ArrayList<ArrayList<String>>? = null,
        var display_name: String? = null
    ) : Serializable
}
