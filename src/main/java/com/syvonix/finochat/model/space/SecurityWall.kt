package com.syvonix.finochat.model.space

import android.os.Parcel
import android.os.Parcelable
import com.syvonix.finochat.services.ServiceFactory
import java.io.Serializable

/**
 * The protection of a file on the net disk ("保密墙"): what receivers may do with it, an optional
 * 6-digit password, the deadline (ms, 0 for none) and who may read it.
 */
data class SecurityWall(
    val isForwardable: Boolean,
    val isSharable: Boolean,
    val isFavoriteable: Boolean,
    val password: String?,
    val deadline: Long,
    val readableRange: ReadRangeSync?
) : Parcelable, Serializable {
    /**
     * The file's owner, copied in from the file before the wall is checked; the owner may always read.
     */
    var owner: String? = null

    fun isOverDue(): Boolean = deadline != 0L && deadline < System.currentTimeMillis()

    fun isNeedCheckPassword(): Boolean = !password.isNullOrEmpty()

    /**
     * True for the owner, for everyone when no readers are chosen, and otherwise for the chosen users.
     */
    fun isInReadableRange(): Boolean {
        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
        val userList = readableRange?.userList
        return myUserId == owner || userList.isNullOrEmpty() || userList.contains(myUserId)
    }

    /**
     * True for the owner (copied in before the check), and for others when the wall lets the file
     * be shared out.
     */
    fun isDownloadable(): Boolean {
        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
        return myUserId == owner || isSharable
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isForwardable) 1 else 0)
        parcel.writeInt(if (isSharable) 1 else 0)
        parcel.writeInt(if (isFavoriteable) 1 else 0)
        parcel.writeString(password)
        parcel.writeLong(deadline)
        parcel.writeParcelable(readableRange, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SecurityWall> {
            override fun createFromParcel(parcel: Parcel): SecurityWall = SecurityWall(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readLong(),
                parcel.readParcelable(ReadRangeSync::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<SecurityWall?> = arrayOfNulls(size)
        }
    }
}
