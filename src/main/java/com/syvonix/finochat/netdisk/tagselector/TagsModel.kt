/*
 * Carries the map of tag names to member ids between activities as a Parcelable, flattening it by
 * hand. writeToParcel writes a presence flag (0 for a null map, 1 otherwise), then the entry
 * count, then for each entry the tag name, its id count and the ids. createFromParcel must read
 * the fields back in exactly that order.
 */
package com.syvonix.finochat.netdisk.tagselector

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
class TagsModel(val map: HashMap<String, java.util.ArrayList<String>>?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (map == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(map.size)
            // Entries follow the HashMap's iteration order, so a round trip keeps the contents but
            // not any particular order.
            map.forEach { entry ->
                parcel.writeString(entry.key)
                parcel.writeInt(entry.value.size)
                entry.value.forEach {
                    parcel.writeString(it)
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<TagsModel> {
        override fun createFromParcel(source: Parcel): TagsModel {
            var tagsMap: HashMap<String, java.util.ArrayList<String>>? = null
            // A zero flag yields a TagsModel with a null map. For example, {"a": ["x", "y"]} is
            // written as 1, 1, "a", 2, "x", "y", and the two countdowns below read it back as one
            // tag with two ids.
            if (source.readInt() != 0) {
                var itemSize = source.readInt()// 有多少个tag
                tagsMap = hashMapOf()
                while (itemSize != 0) {
                    val key = source.readString() // tag name
                    val list = arrayListOf<String>()// 有多少个联系人
                    var fcidSize = source.readInt()
                    while (fcidSize != 0) {
                        list.add(source.readString())
                        fcidSize--
                    }
                    tagsMap[key] = list
                    itemSize--
                }
            }
            return TagsModel(tagsMap)
        }

        override fun newArray(size: Int): Array<TagsModel?> {
            return arrayOfNulls(size)
        }
    }

}
