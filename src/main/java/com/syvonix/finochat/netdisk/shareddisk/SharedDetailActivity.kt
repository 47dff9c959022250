/*
 * Shows the detail page for one shared-disk file and offers actions on it. The screen asks
 * SharedDiskViewModel for the file by id, then reacts to three streams. The error stream swaps in
 * a "deleted" placeholder. The file stream fills the preview area and the time, group and type
 * labels. The delFile stream reports the result of a delete. The toolbar's more item opens a
 * bottom sheet that dispatches publish, forward, save-to-phone and delete on mFile, so every
 * action needs a loaded file. Tapping a preview opens either the in-app image viewer or the
 * security viewer route via toPreview.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.syvonix.finochat.components.text.chatTs2String
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.space.SharedDiskFile
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.loadingDialog
import com.syvonix.finochat.modules.custom.toggleVisibility
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.NetDiskApi
import com.syvonix.finochat.netdisk.shareddisk.upload.canPublishVIew
import com.syvonix.finochat.netdisk.shareddisk.upload.forward
import com.syvonix.finochat.netdisk.shareddisk.upload.publish
import com.syvonix.finochat.netdisk.shareddisk.upload.save2Phone
import com.syvonix.finochat.netdisk.shareddisk.viewmodel.SharedDiskViewModel
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class SharedDetailActivity : BaseActivity() {
    companion object {
        private const val TAG = "SharedDetailActivity"
    }

    /**
     * Defaults to false when the extra is absent, and its only use is deciding whether the bottom
     * sheet offers delete.
     */
    private val sharedDiskPermission by lazy { intent.getBooleanExtra("sharedDiskPermission", false) }
    private val id by lazy { intent.getStringExtra("EXTRA_NETDISK_ID") }
    /**
     * Defaults to true and sets the publish button's visibility only until a file arrives, when
     * canPublishVIew overrides it.
     */
    private val isPublishView by lazy { intent.getBooleanExtra("isPublishView", true) }
    /**
     * Stays null until onCreateOptionsMenu runs; until then the safe call in the error observer
     * does nothing.
     */
    private var moreMenu: MenuItem? = null
    /**
     * Holds the last file delivered by viewModel.file; the publish button and every bottom-sheet
     * action do nothing while it is null.
     */
    internal var mFile: SharedDiskFile? = null
    internal val viewModel: SharedDiskViewModel by lazy {
        ViewModelProviders.of(this).get(
            SharedDiskViewModel::class.java
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_detail)
        initToolBar(findViewById(R.id.tb_shared_detail))
        val bt: Button = findViewById(R.id.bt_publish_view)
        bt.visibility = if (isPublishView) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.bt_publish_view).setOnClickListener {
            mFile?.let {
                publish(this@SharedDetailActivity, it)
            }
        }
        // The dialog stays up until the error or the file observer hides it, so every load ends in
        // one of those two branches.
        val dialog = loadingDialog()
        dialog.toggleVisibility(true)
        // The result comes back through viewModel.error or viewModel.file, both observed just
        // below.
        viewModel.fileById(id)
        observe(viewModel.error) {
            // On error the content area is replaced by the deleted layout, and the menu and
            // publish button are hidden; INVISIBLE keeps the button's space in the layout.
            findViewById<RelativeLayout>(R.id.rl_delete).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_content).visibility = View.GONE
            moreMenu?.isVisible = false
            findViewById<Button>(R.id.bt_publish_view).visibility = View.INVISIBLE
            dialog.toggleVisibility(false)
        }
        observe(viewModel.file) { file ->
            mFile = file
            dialog.toggleVisibility(false)
            // Recomputed from the loaded file, which replaces the visibility taken from the
            // isPublishView extra.
            findViewById<Button>(R.id.bt_publish_view).visibility =
                if (file.canPublishVIew()) View.VISIBLE else View.GONE
            // Videos and images share item_shared_media_detail and everything else gets a generic
            // file card. Because inflate is called with attachToRoot true, it returns fl_container
            // itself, so the later findViewById calls search the container.
            when (file.type) {
                "m.video" -> {
                    val view = layoutInflater.inflate(
                        R.layout.item_shared_media_detail,
                        findViewById<FrameLayout>(R.id.fl_container),
                        true
                    )
                    val ivAvatar = view.findViewById<ImageView>(R.id.iv_media)
                    val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
                    val content = NetDiskApi.thumbnailUrl(file.netdiskId)
                    ImageLoaders.chatMsgLoader()
                        .loadChatPreviewImage(ivAvatar.context, content, null, ivAvatar)
                    // This branch only runs for "m.video", so the play overlay always shows here.
                    ivPlay.visibility = if (file.type == "m.video") View.VISIBLE else View.GONE
                    // A null message leaves the video preview without a click handler.
                    val videoMessage = file.toSpaceFile().message as VideoMessage?
                    if (videoMessage != null) {
                        ivAvatar.setOnClickListener {
                            val spaceFile = file.toSpaceFile()
                            // The viewer gets the netdisk id as its url; a missing thumbnail url
                            // becomes an empty string, while the thumbnail mime type may stay
                            // null.
                            val data = MediaViewerData(
                                content = videoMessage.toJson(),
                                msgType = videoMessage.msgtype,
                                url = spaceFile.netdiskID,
                                mimeType = videoMessage.info.mimetype,
                                thumbnailUrl = videoMessage.thumbnailUrl ?: "",
                                thumbMimeType = videoMessage.info.thumbnail_info?.mimetype,
                                name = videoMessage.body
                            )
                            toPreview(data, spaceFile)
                        }
                    }
                }
                "m.image" -> {
                    val view = layoutInflater.inflate(
                        R.layout.item_shared_media_detail,
                        findViewById<FrameLayout>(R.id.fl_container),
                        true
                    )
                    val ivAvatar = view.findViewById<ImageView>(R.id.iv_media)
                    val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
                    val content = NetDiskApi.thumbnailUrl(file.netdiskId)
                    ImageLoaders.chatMsgLoader()
                        .loadChatPreviewImage(ivAvatar.context, content, null, ivAvatar)
                    // This branch only runs for "m.image", so the play overlay is always hidden.
                    ivPlay.visibility = if (file.type == "m.video") View.VISIBLE else View.GONE
                    ivAvatar.setOnClickListener {
                        val spaceFile = file.toSpaceFile()
                        // The mime type falls back to "image/jpeg" when the message is null or has
                        // no mime type.
                        val data = MediaViewerData(
                            content = spaceFile.content ?: "",
                            url = spaceFile.netdiskID,
                            msgType = spaceFile.type,
                            mimeType = (spaceFile.message as ImageMessage?)?.mimeType
                                ?: "image/jpeg",
                            name = (spaceFile.message as ImageMessage?)?.body
                        )
                        // Takes the text after the last dot, or an empty string when there is no
                        // dot; for example "photo.PNG" passes "PNG" to getFileType and the result
                        // is lowercased.
                        val ext = FileIcon.getFileType(file.fileName.substringAfterLast(".", "")).toLowerCase()
                        // Only jpg, png and jpeg open the in-app image viewer, as a one-item list
                        // starting at index 0; any other image extension goes to the security
                        // viewer instead.
                        if (ext == "jpg" || ext == "png" || ext == "jpeg") {
                            ServiceFactory.getInstance().roomManager.startImageViewer(
                                this,
                                arrayListOf(data),
                                0,
                                null,
                                null,
                                false,
                                true
                            )
                        } else {
                            toPreview(data, spaceFile)
                        }
                    }
                }
                else -> {
                    val view = layoutInflater.inflate(
                        R.layout.fc_view_space_detail_file,
                        findViewById<FrameLayout>(R.id.fl_container),
                        true
                    )
                    val iv = view.findViewById<ImageView>(R.id.icon)
                    val tvTitle = view.findViewById<TextView>(R.id.title)
                    val tvSize = view.findViewById<TextView>(R.id.size)
                    // The extension picks the icon resource that Glide loads into the card.
                    val ext = FileIcon.getFileType(file.fileName.substringAfterLast(".", ""))
                    // The formatted size is uppercased before display.
                    val size = formatFileSize(file.size).toString().toUpperCase()
                    val defRes = FileIcon.getShareFileIcon(ext)
                    Glide.with(iv.context).load(defRes)
                        .into(iv)
                    tvTitle.text = file.fileName
                    tvSize.text = size

                    // Here view is fl_container, because of attachToRoot, so the whole container
                    // is the tap target.
                    view.setOnClickListener {
                        val spaceFile = file.toSpaceFile()
                        val data = MediaViewerData(
                            content = spaceFile.content ?: "",
                            url = spaceFile.netdiskID,
                            msgType = spaceFile.type,
                            mimeType = (spaceFile.message as MediaMessage?)?.mimeType,
                            name = (file.message as MediaMessage?)?.body
                        )
                        toPreview(data, spaceFile)
                    }
                }
            }
            val tvTime = findViewById<TextView>(R.id.tv_upload_time)
            // updateTime is formatted by chatTs2String and placed into the collected_at string.
            tvTime.text = getString(R.string.collected_at, chatTs2String(this, file.updateTime))
            val tvGroup = findViewById<TextView>(R.id.tv_group)
            tvGroup.text = file.groupName
            val tvType = findViewById<TextView>(R.id.tv_type)
            // Only netdiskType "1" is labelled 内部 (internal); any other value, including null,
            // shows 外部 (external).
            tvType.text =    if (file.netdiskType == "1") "内部" else "外部"
        }
        // A non-empty result counts as success. The screen then posts DelFileEvent with this
        // screen's id so other listeners can react, and finishes; an empty result only shows the
        // failure toast.
        observe(viewModel.delFile) {
            if (it.isNotEmpty()) {
                this.toast(R.string.net_del_ok)
                RxBus.post(DelFileEvent(id))
                finish()
            } else this.toast(R.string.net_del_failed)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.net_menu_more, menu)
        // Kept so the error observer can hide the more item when the file cannot be loaded.
        moreMenu = menu.findItem(R.id.menu_more)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_more) {
            showMenu()
        }
        // Always returns super's result, even after the more item was handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the positive button starts the delete; its outcome arrives through the delFile observer
     * in onCreate.
     */
    private fun delFile(file: SharedDiskFile) {
        alert(Appcompat) {
            title = getString(R.string.net_del_file_title)
            positiveButton(R.string.delete) {
                viewModel.delFile(file.netdiskId)
            }
            negativeButton(R.string.cancel) { }
        }.show()
    }

    /**
     * Item ids 0 to 4 are matched in the listener below. Publish is added only when canPublishVIew
     * allows it, and delete only when sharedDiskPermission is true. Cancel, id 4, has no case, so
     * choosing it just closes the sheet.
     */
    private fun showMenu() {
        val builder = com.kennyc.bottomsheet.BottomSheet.Builder(this)
        mFile?.let {
            if (it.canPublishVIew()) {
                builder.addMenuItem(
                    com.kennyc.bottomsheet.menu.BottomSheetMenuItem(
                        this,
                        0,
                        getString(R.string.net_publish_view),
                        null
                    )
                )
            }
        }
        builder.addMenuItem(
            com.kennyc.bottomsheet.menu.BottomSheetMenuItem(
                this,
                1,
                getString(R.string.forward),
                null
            )
        )
        builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this, 2, getString(R.string.fc_save_to_phone), null))
        if (sharedDiskPermission) {
            builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this, 3, getString(R.string.delete), null))
        }
        builder.addMenuItem(
            com.kennyc.bottomsheet.menu.BottomSheetMenuItem(
                this,
                4,
                getString(R.string.cancel),
                null
            )
        )
        builder.setListener(object : com.kennyc.bottomsheet.BottomSheetListener {
            override fun onSheetItemSelected(sheet: com.kennyc.bottomsheet.BottomSheet, item: MenuItem?, tag: Any?) {
                // If no file has loaded, any choice is ignored.
                mFile?.let {
                    when (item?.itemId) {
                        0 -> publish(this@SharedDetailActivity, it)
                        1 -> forward(this@SharedDetailActivity, it)
                        2 -> save2Phone(this@SharedDetailActivity, it)
                        3 -> delFile(it)
                    }
                }
            }

            override fun onSheetDismissed(sheet: com.kennyc.bottomsheet.BottomSheet, tag: Any?, which: Int) {
            }

            override fun onSheetShown(sheet: com.kennyc.bottomsheet.BottomSheet, tag: Any?) {
            }
        })
        builder.show()
    }

    /**
     * Opens the security viewer route with the viewer data as a Serializable extra and the file as
     * a Parcelable, with its own menu turned off.
     */
    internal fun toPreview(data: MediaViewerData, file: SpaceFile) {
        ARouter.getInstance().build("/finoroom/securityViewerActivity")
            .withSerializable("extra", data)
            .withParcelable("file", file)
            .withBoolean("isShowMenu", false)
            .navigation(this)

    }
}
