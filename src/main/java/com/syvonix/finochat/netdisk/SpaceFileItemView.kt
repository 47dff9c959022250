/*
 * Renders one saved netdisk entry as a list row, showing an icon and size summary chosen by the
 * message's concrete type, its title, the collection time and the sender's name. The view inflates
 * its own layout in onFinishInflate. Both that callback and the spaceFile setter funnel into
 * setSpaceFileInternal, so data assigned before inflation is drawn once the child views exist.
 * Tapping the row opens a screen picked by the same type check: media messages go to the secure
 * viewer, links to a web page and locations to a map screen.
 */
package com.syvonix.finochat.netdisk

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon
import kotlinx.android.synthetic.main.fc_view_space_file_item.view.*
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class SpaceFileItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigning this redraws the row at once, and the stored value lets onFinishInflate render it
     * if it was set before the layout existed.
     */
    var spaceFile: SpaceFile? = null
        set(value) {
            field = value
            setSpaceFileInternal(value)
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are added here rather than in a constructor, so content, icon and the text
        // views are null until this runs.
        View.inflate(context, R.layout.fc_view_space_file_item, this)
        setSpaceFileInternal(spaceFile)
    }

    @SuppressLint("SetTextI18n")
    private fun setSpaceFileInternal(file: SpaceFile?) {
        // Skips a setter call made before inflation; the later onFinishInflate call repeats the
        // binding with the stored file.
        if (content == null) {
            return
        }

        if (file == null) {
            return
        }

        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        // Falls back to the raw sender ID when the local store has no user or no display name for
        // it.
        val user = session.dataHandler.store.getUser(file.from)
        val userName = user?.displayname ?: file.from
        val message = file.message

        @DrawableRes
        val icon: Int?
        val summary = when (message) {
            is FileMessage -> {
                icon = FileIcon.getFileIcon(message.body.getFileExt().orEmpty())
                formatFileSize(message.info.size ?: 0L)
            }
            is ImageMessage -> {
                icon = FileIcon.getFileIcon(message.body.getFileExt().orEmpty())
                formatFileSize(message.info?.size ?: 0L)
            }
            is VideoMessage -> {
                icon = FileIcon.getFileIcon(message.body.getFileExt().orEmpty())
                formatFileSize(message.info?.size ?: 0L)
            }
            is LocationMessage -> {
                icon = R.drawable.sdk_file_position
                null
            }
            is UrlMessage -> {
                icon = R.drawable.sdk_file_link
                null
            }
            else -> {
                icon = null
                null
            }
        }

        // A null icon hides the image view, so no picture from an earlier binding stays on screen.
        if (icon == null) {
            this.icon.visibility = View.GONE
        } else {
            this.icon.visibility = View.VISIBLE
            Glide.with(this.icon).load(icon).into(this.icon)
        }

        title.text = message?.displayTitle

        size.text = summary

        time.text = context.getString(R.string.collected_at, summaryTsToString(context, file.timestamp))

        // The resource text is parsed as HTML, so markup in it styles the inserted name.
        from.text = Html.fromHtml(context.getString(R.string.file_from, userName))

        // The listener captures this message and file, and each binding replaces it. Message types
        // not matched below do nothing on tap.
        setOnClickListener {
            when (message) {
                is MediaMessage -> {
                    // Packs the message as JSON together with its type, netdisk ID, mime type and
                    // body as the name. The whole SpaceFile is sent as a second serializable
                    // extra.
                    val data = MediaViewerData(
                            (file.message as MediaMessage?)?.toJson() ?: "",
                            file.type,
                            file.netdiskID,
                            (file.message as MediaMessage?)?.mimeType,
                            name = (file.message as MediaMessage?)?.body
                    )
                    ARouter.getInstance().build("/finoroom/securityViewerActivity")
                            .withSerializable("extra", data)
                            .withSerializable("file", file)
                            .navigation(context)
                }
                is UrlMessage -> {
                    WebViewActivity.start(context, message.info.url)
                }
                is LocationMessage -> {
                    // Passes name, address and both coordinates as separate extras to the location
                    // route.
                    ARouter.getInstance().build("/finoroom/locationActivity")
                            .withString("name", message.info.name)
                            .withString("address", message.info.address)
                            .withDouble("latitude", message.info.latitude!!)
                            .withDouble("longitude", message.info.longitude!!)
                            .navigation(context)
                }
            }
        }
    }
}
