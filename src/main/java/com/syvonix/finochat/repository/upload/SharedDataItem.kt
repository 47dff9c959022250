/*
 * Wraps a picked or shared uri together with the flags and text that travel with it. It reads the
 * uri's mime type, display name and size through the content resolver for content uris, and
 * through the uri and the file system otherwise. The companion builds item lists from a picker
 * intent or a share bundle and filters them down to the items whose size can be sent. The
 * Parcelable writer and CREATOR must keep the same field order.
 */
package com.syvonix.finochat.repository.upload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.OpenableColumns
import android.text.TextUtils
import android.webkit.MimeTypeMap

/**
 * A piece of content picked or shared into the app (a file:// or content:// uri), ready to upload or send.
 */
class SharedDataItem(val uri: Uri) : Parcelable {
    var nameSpace: String? = null

    @get:JvmName("isOriginalEnable")
    var originalEnable: Boolean = false

    @get:JvmName("isUserVoice")
    var userVoice: Boolean = false

    /** The text of a shared text item, plain or as HTML. */
    var text: CharSequence? = null
    var htmlText: String? = null

    /**
     * The resolver's type wins; only when it is null is the type guessed from the lower-cased
     * extension, so a uri ending in "photo.JPG" looks up "jpg" and gets "image/jpeg".
     */
    fun getMimeType(context: Context): String? =
        context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase())

    /**
     * For content uris the provider's DISPLAY_NAME is used when the query gives a row with a
     * non-null value. Otherwise, and for every other scheme, the name is the last path segment, or
     * an empty string when there is none.
     */
    fun getFileName(context: Context): String {
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    return it.getString(0)
                }
            }
        }
        return uri.lastPathSegment ?: ""
    }

    fun getFileSize(context: Context): Long {
        // For a content uri, a null cursor, no row or a null SIZE gives 0, with no fallback to the
        // path. For other schemes the path is read as a local file, and java.io.File.length()
        // gives 0 when that file does not exist.
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    return it.getLong(0)
                }
            }
            return 0
        }
        return uri.path?.let { java.io.File(it).length() } ?: 0
    }

    override fun describeContents(): Int = 0

    /**
     * createFromParcel reads these fields back in exactly this order, so a new field must go in at
     * the same position in both. Booleans are written as single bytes, 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(nameSpace)
        parcel.writeByte(if (originalEnable) 1 else 0)
        parcel.writeByte(if (userVoice) 1 else 0)
        TextUtils.writeToParcel(text, parcel, flags)
        parcel.writeString(htmlText)
    }

    companion object {
        /**
         * 100 MiB: 100 × 1024 × 1024 = 104857600 bytes.
         */
        private const val MAX_FILE_SIZE = 100L * 1024 * 1024

        @JvmField
        val CREATOR = object : Parcelable.Creator<SharedDataItem> {
            override fun createFromParcel(parcel: Parcel): SharedDataItem =
                SharedDataItem(parcel.readParcelable(Uri::class.java.classLoader)!!).apply {
                    nameSpace = parcel.readString()
                    originalEnable = parcel.readByte().toInt() != 0
                    userVoice = parcel.readByte().toInt() != 0
                    text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel)
                    htmlText = parcel.readString()
                }

            override fun newArray(size: Int): Array<SharedDataItem?> = arrayOfNulls(size)
        }

        /** The largest file that may be sent, in bytes. */
        @JvmStatic
        fun getMaxFileSize(): Long = MAX_FILE_SIZE

        /** The items of a picker result: its data uri and its clip data. */
        @JvmStatic
        fun listSharedDataItems(intent: Intent?): List<SharedDataItem> {
            val items = ArrayList<SharedDataItem>()
            // A null intent gives an empty list.
            intent ?: return items
            val clipData = intent.clipData
            // When clip data is present only its items are taken and intent.data is ignored; clip
            // items without a uri are skipped.
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { items.add(SharedDataItem(it)) }
                }
            } else {
                intent.data?.let { items.add(SharedDataItem(it)) }
            }
            return items
        }

        /** The items a share intent carries in its EXTRA_STREAM extra (one uri or a list of them). */
        @JvmStatic
        fun getSharedDataItemsFromBundle(bundle: Bundle?): ArrayList<SharedDataItem> {
            val items = ArrayList<SharedDataItem>()
            bundle ?: return items
            // Set before get so the bundle unparcels its values with this class's loader.
            bundle.classLoader = SharedDataItem::class.java.classLoader
            // A single Uri gives one item, and a list keeps only its Uri elements. Anything else,
            // including a missing extra, leaves the list empty.
            when (val stream = bundle.get(Intent.EXTRA_STREAM)) {
                is Uri -> items.add(SharedDataItem(stream))
                is List<*> -> stream.filterIsInstance<Uri>().forEach { items.add(SharedDataItem(it)) }
            }
            return items
        }

        /** The items that can be read and are not empty nor larger than [getMaxFileSize]. */
        @JvmStatic
        fun getValidSharedDataItems(context: Context, items: List<SharedDataItem>): ArrayList<SharedDataItem> =
            items.filterTo(ArrayList()) {
                // Each item costs a resolver query or a file length read. Unreadable items report
                // 0 and drop out, while a size of exactly 104857600 still passes.
                val size = it.getFileSize(context)
                size in 1..MAX_FILE_SIZE
            }
    }
}
