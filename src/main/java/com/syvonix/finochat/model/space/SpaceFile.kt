package com.syvonix.finochat.model.space

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonParser
import java.io.Serializable
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils
import com.syvonix.finochat.model.db.SpaceFile as DbSpaceFile

/**
 * A net-disk file as the list APIs return it. content is the JSON of the message the file was
 * saved from, which message parses. event is set only by the private event list:
 * "insert", "update" or "delete".
 */
data class SpaceFile(
    val index: Long,
    val event: String?,
    val netdiskID: String,
    val operator: String?,
    val type: String,
    val content: String?,
    val owner: String?,
    val from: String?,
    var public: Boolean,
    val traceable: Boolean,
    val timestamp: Long,
    var tag: List<String>?,
    var securityWall: SecurityWall?
) : Parcelable, Serializable {

    val message: Message?
        get() = content?.takeIf { it.isNotBlank() }?.let {
            try {
                JsonUtils.toMessage(JsonParser().parse(it))
            } catch (e: Exception) {
                null
            }
        }

    val isText: Boolean
        get() = type == Message.MSGTYPE_TEXT

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(index)
        parcel.writeString(event)
        parcel.writeString(netdiskID)
        parcel.writeString(operator)
        parcel.writeString(type)
        parcel.writeString(content)
        parcel.writeString(owner)
        parcel.writeString(from)
        parcel.writeInt(if (public) 1 else 0)
        parcel.writeInt(if (traceable) 1 else 0)
        parcel.writeLong(timestamp)
        parcel.writeStringList(tag)
        parcel.writeParcelable(securityWall, flags)
    }

    companion object {
        /** The message types whose file lives on the net disk, so using it is traced. */
        @JvmField
        val mediaMessageType = listOf(
            Message.MSGTYPE_IMAGE,
            Message.MSGTYPE_VIDEO,
            Message.MSGTYPE_AUDIO,
            Message.MSGTYPE_FILE
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<SpaceFile> {
            override fun createFromParcel(parcel: Parcel): SpaceFile = SpaceFile(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readLong(),
                parcel.createStringArrayList(),
                parcel.readParcelable(SecurityWall::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<SpaceFile?> = arrayOfNulls(size)
        }
    }
}

/**
 * The stored row as a list item; rows keep no event.
 */
fun DbSpaceFile.toSpaceFile(): SpaceFile = SpaceFile(
    index ?: 0L, "", resourceID, operator, type ?: "", content, owner, from, isPublic, traceable,
    timestamp ?: 0L, tags, securityWall
)
