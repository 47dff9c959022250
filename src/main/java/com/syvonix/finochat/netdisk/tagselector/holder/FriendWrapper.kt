/*
 * Makes a Friend and its selection flag Parcelable so the pair can travel in an Intent or Bundle;
 * the CREATOR field is what Android looks up to rebuild it.
 */
package com.syvonix.finochat.netdisk.tagselector.holder

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.syvonix.finochat.model.db.Friend

/**
 * The lint check is suppressed because CREATOR is supplied by hand in the companion object below.
 */
@SuppressLint("ParcelCreator")
class FriendWrapper(
        val friend: Friend,
        var isSelected: Boolean = false
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order, friend and then the flag as 1 or 0, must match the read order in
     * createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(friend, flags)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    class Creator : Parcelable.Creator<FriendWrapper> {
        override fun createFromParcel(parcel: Parcel): FriendWrapper {
            return FriendWrapper(
                    parcel.readParcelable<Friend>(FriendWrapper::class.java.classLoader)!!,
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FriendWrapper?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FriendWrapper> = Creator()
    }

}
