package com.syvonix.finochat.model.room

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import java.io.Serializable

/**
 * One image or video for the media viewers. content is the message JSON, url the media (or net-disk
 * file) id; the thumbnail fields are only set for videos and thumbnailed images. userId is the
 * sender, used when no event can be found for eventId.
 * It goes into Intents both as Serializable and as Parcelable; the parcel holds the serialized form.
 */
@SuppressLint("ParcelCreator")
data class MediaViewerData(
    val content: String,
    val msgType: String?,
    val url: String?,
    val mimeType: String?,
    val encryptedFileInfo: EncryptedFileInfo? = null,
    val thumbnailUrl: String? = null,
    val thumbMimeType: String? = null,
    val thumbEncryptedFileInfo: EncryptedFileInfo? = null,
    val name: String? = null,
    val eventId: String? = null,
    val userId: String? = null,
    val hasOriginalImage: Boolean? = null,
    val fileSize: Long? = null
) : Parcelable, Serializable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(this)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaViewerData> {
            override fun createFromParcel(parcel: Parcel): MediaViewerData {
                return parcel.readSerializable() as MediaViewerData
            }

            override fun newArray(size: Int): Array<MediaViewerData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
