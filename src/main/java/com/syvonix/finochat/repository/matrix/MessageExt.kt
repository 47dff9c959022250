/*
 * Kotlin extensions that read Matrix events and messages. They extract a session id, a display
 * title, the media size and the text-type check, and turn image or video events into
 * MediaViewerData for a media viewer. toMediaViewerData parses the event content into a Message,
 * skips flagged messages, and picks the preview source per message type.
 */
package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.room.MediaViewerData
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

val Event.sessionId: String?
    get() = wireContent?.takeIf { it.isJsonObject }?.asJsonObject?.get("session_id")?.asString

/**
 * URL messages use their info title, location messages their place name, and every other type
 * falls back to dsbody().
 */
val Message.displayTitle: String?
    get() = when (this) {
        is UrlMessage -> {
            info.title
        }
        is LocationMessage -> {
            info.name
        }
        else -> {
            dsbody()
        }
    }

/**
 * Image, video and file messages return null when their info is missing, while other media types
 * return 0, so callers see two different "unknown" values.
 */
val MediaMessage.size: Long?
    get() = when (this) {
        is ImageMessage -> {
            info?.size
        }
        is VideoMessage -> {
            info?.size
        }
        is FileMessage -> {
            info?.size
        }
        else -> 0L
    }

fun Message.isTextMessage(): Boolean {
    // Only "m.alert" and "m.text" count as text.
    return listOf("m.alert", "m.text").contains(msgtype)
}

fun Event.toMediaViewerData(): MediaViewerData? {
    var message = JsonUtils.toMessage(content)
    // A message with flag bit 2 set yields no viewer data.
    if (message.hasFlag(2)) {
        return null
    }
    if (message.msgtype == Message.MSGTYPE_IMAGE) {
        var imageMessage = message as ImageMessage
        // When a thumbnail URL exists, it and info.thumbnail_file are used as the preview.
        // Otherwise the full URL and file are used, so an image without a thumbnail previews
        // itself.
        var (uri, encryptedFileInfo) = if (imageMessage.thumbnailUrl != null) {
            imageMessage.thumbnailUrl to imageMessage.info?.thumbnail_file
        } else {
            imageMessage.url to imageMessage.file
        }
        // A missing full URL becomes an empty string.
        return MediaViewerData(message.toJson(),
                message.msgtype,
                imageMessage.url ?: "",
                imageMessage.mimeType,
                imageMessage.file,
                uri,
                thumbEncryptedFileInfo = encryptedFileInfo,
                name = message.body,
                eventId = eventId)
    } else if (message.msgtype == Message.MSGTYPE_VIDEO) {
        var videoMessage = message as VideoMessage
        // Video thumbnails always come from thumbnailUrl, with their MIME type taken from the
        // thumbnail info.
        return MediaViewerData(message.toJson(),
                message.msgtype,
                videoMessage.url,
                videoMessage.info?.mimetype,
                videoMessage.file,
                videoMessage.thumbnailUrl,
                videoMessage.info?.thumbnail_info?.mimetype,
                videoMessage.info?.thumbnail_file,
                message.body,
                eventId)
    } else {
        return null
    }
}
