/*
 * Bundles the items chosen for sharing with an optional net-disk origin, a trace flag and a
 * security wall, and moves them across a Parcel. writeToParcel and createFromParcel handle the
 * four fields in the same order, so adding or reordering a field needs the same change on both
 * sides.
 */
package com.syvonix.finochat.model.share

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.finochat.model.space.SecurityWall
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.repository.upload.SharedDataItem

/**
 * Files to share into rooms. spaceFile is set when they come from the net disk, sent with its
 * traceable flag and security wall.
 */
@SuppressLint("ParcelCreator")
class SharedFile(
    val sharedData: ArrayList<SharedDataItem>,
    val spaceFile: SpaceFile? = null,
    val isTraceable: Boolean = false,
    val securityWall: SecurityWall? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeList stores each element by its runtime type, and createFromParcel reads the list
        // back with SharedDataItem's class loader, so every item must be a type a Parcel can
        // write.
        parcel.writeList(sharedData as List<*>)
        parcel.writeParcelable(spaceFile, flags)
        // The flag is sent as byte 1 or 0; reading takes any non-zero byte as true.
        parcel.writeByte(if (isTraceable) 1 else 0)
        parcel.writeParcelable(securityWall, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SharedFile> {
            override fun createFromParcel(parcel: Parcel): SharedFile {
                return SharedFile(
                    @Suppress("UNCHECKED_CAST")
                    (parcel.readArrayList(SharedDataItem::class.java.classLoader) as ArrayList<SharedDataItem>),
                    parcel.readParcelable(SpaceFile::class.java.classLoader),
                    parcel.readByte() != 0.toByte(),
                    parcel.readParcelable(SecurityWall::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<SharedFile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
