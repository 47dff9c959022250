/*
 * Shows the detail screen for one saved net-disk item that arrives as a SpaceFile in the launching
 * intent: sender avatar and name, collection time, tags, room name, the owner-only security-wall
 * and operation-monitor rows, and one content view chosen by message type and added to the
 * container frame. onCreate sets the layout and toolbar before initViews, which looks up all of
 * those views. Lifecycle-bound RxBus subscriptions update the tags and security wall on the
 * in-memory SpaceFile, which later screens opened from here receive. Audio playback and download
 * listeners register cleanup closures in releases, and onDestroy runs them. Security-walled media
 * shows a file card that opens the security viewer route.
 */
package com.syvonix.finochat.netdisk.detail

import android.os.Parcelable
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.components.text.chatTs2String
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.components.view.replaceUrlClickBehavior
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.TextViewerActivity
import com.syvonix.finochat.netdisk.FileSpaceFragment
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.NetDiskApi
import com.syvonix.finochat.netdisk.tools.showOperateMonitorTipDialog
import com.syvonix.finochat.netdisk.tools.showSecurityWallTipDialog
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.FileTagRefreshEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.eventbus.SpaceFileSecurityWallRefreshEvent
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AudioPlayService
import com.syvonix.finochat.utils.FileIcon
import com.syvonix.finochat.utils.MediaMetaDataUtils
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.utility.utils.attrColor
import com.jakewharton.rxbinding2.view.clicks
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import java.io.File
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class SpaceDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys. The value stored under EXTRA_GROUP_NAME is used as a room id: it is
         * passed to getRoom and handed to the viewers as roomId.
         */
        private const val EXTRA_DATA_OBJ = "EXTRA_DATA_OBJ"
        private const val EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME"
        private const val EXTRA_IS_GROUP = "EXTRA_IS_GROUP"
        /**
         * The same MIME type is used for every cache lookup and for the download, so the cached
         * file found later matches the one that was downloaded.
         */
        private const val STRING_TYPE_AUDIO = "audio/amr"
        @JvmStatic
        fun start(context: Context, file: SpaceFile, groupName: String? = null, isGroup: Boolean) {
            val intent = Intent(context, SpaceDetailActivity::class.java)
            intent.putExtra(EXTRA_DATA_OBJ, file as Parcelable)
            intent.putExtra(EXTRA_GROUP_NAME, groupName)
            intent.putExtra(EXTRA_IS_GROUP, isGroup)
            context.startActivity(intent)
        }
    }

    // What onDestroy releases: the audio player and the download listeners of this screen.
    private val releases = ArrayList<() -> Unit>()

    @SuppressLint("CheckResult")
    private fun initViews() {
        val session = ServiceFactory.getInstance().sessionManager.currentSession
        val file = intent.getParcelableExtra<SpaceFile>(EXTRA_DATA_OBJ)

        ImageLoaders.userAvatarLoader().loadByUserId(this, file.from, findViewById(R.id.ivUserAvatar))
        findViewById<TextView>(R.id.tvData).text = getString(R.string.collected_at, chatTs2String(this, file.timestamp))
        // Falls back to the raw user id when the session knows no user with that id.
        findViewById<TextView>(R.id.tvDisplayName).text = session.dataHandler.getUser(file.from)?.displayname ?: file.from

        // Both a null list and an empty list count as no tags. That case shows the add-tags prompt
        // in black, and otherwise the tags are joined into one string in the normal text colour.
        fun setTags(tags: List<String>?) {
            val tagStr = tags?.takeIf { it.isNotEmpty() }?.joinToString(separator = "， ")
            findViewById<TextView>(R.id.tvTags).text = tagStr ?: getString(R.string.add_tags)
            findViewById<TextView>(R.id.tvTags).setTextColor(if (tagStr == null) ContextCompat.getColor(this, android.R.color.black) else attrColor(R.attr.TP_color_normal))
        }

        findViewById<ImageView>(R.id.ivUserAvatar).setOnClickListener {
            // Opens the contact page. A null sender id becomes an empty string only for the
            // remark-name lookup.
            ARouter.getInstance().build("/finocontacts/friendInfo")
                    .withString("userId", file.from)
                    .withString("name", RemarkManager.globalDisplayName(file.from ?: ""))
                    .withBoolean("PEOPLE_NAME_FIRST", false)
                    .withInt("state", -1)
                    .navigation(this)
        }

        setTags(file.tag)
        // Tag edits made elsewhere arrive as events. Only events whose id matches this item's
        // netdiskID are used. They update file.tag in place, so a tags page opened later from here
        // gets the current tags, and bindToLifecycle ends the subscription with the activity.
        RxBus.asObservable().filter { it is FileTagRefreshEvent }.cast(FileTagRefreshEvent::class.java)
                .filter { it.netDiskID == file.netdiskID }
                .bindToLifecycle(this)
                .subscribe { event ->
                    file.tag = event.tag
                    setTags(file.tag)
                }
        // The label is filled only when a room id was passed, and it shows an empty string when no
        // display name is found.
        intent.getStringExtra(EXTRA_GROUP_NAME)?.let { groupId ->
            findViewById<TextView>(R.id.tvGroupName).text = session.dataHandler
                .getRoom(groupId)
                .let { RoomUtils.getRoomDisplayName(this, session, it) } ?: ""
        }

        val isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false)

        // Tags can be edited only in personal space, not a group, and only by the owner. The two
        // divider lines appear together with the button.
        if (!isGroup && file.owner == session.myUserId) {
            findViewById<LinearLayout>(R.id.btnAddTags).visibility = View.VISIBLE
            findViewById<View>(R.id.line1).visibility = View.VISIBLE
            findViewById<View>(R.id.line2).visibility = View.VISIBLE
            // throttleFirst keeps only the first tap in each two-second window, so a quick double
            // tap opens one page.
            findViewById<LinearLayout>(R.id.btnAddTags).clicks()
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe {
                    startActivity<FileTagsActivity>(
                        "extra" to file
                    )
                }
        }

        findViewById<LinearLayout>(R.id.securityWallContainer).apply {
            // Shown only when the item has a security wall and the current user owns it.
            visibility = if (file.securityWall == null || file.owner != session.myUserId) View.GONE else View.VISIBLE
            this@SpaceDetailActivity.findViewById<TextView>(R.id.tvSecurityWallTitle).text = SecurityWallReplace.replace("保密墙设置")
            clicks()
                    .throttleFirst(2, TimeUnit.SECONDS)
                    .subscribe {
                        // The file object passed here carries any securityWall value already
                        // replaced by the refresh subscription below.
                        SpaceDetailSecurityWall.start(this@SpaceDetailActivity, file, isGroup)
                    }
        }

        findViewById<ImageView>(R.id.ivWhatIsSecurityWall).clicks()
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                showSecurityWallTipDialog(this)
            }

        findViewById<LinearLayout>(R.id.operationMonitorContainer).apply {
            // traceable is nullable, so a null value hides the row just like false does.
            visibility = if (file.owner == session.myUserId && file.traceable == true) View.VISIBLE else View.GONE
            setOnClickListener {
                this@SpaceDetailActivity.startActivity<SpaceDetailOperationMonitorViewActivity>(
                    "EXTRA_DATA_SPACE_FILE" to file
                )
            }
        }
        findViewById<ImageView>(R.id.ivWhatIsOperationMonitor).clicks()
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                showOperateMonitorTipDialog(this)
            }

        // Branches are checked in order, so a message matching more than one type uses the first.
        // A link without info or url, or a null message or body, adds nothing to the container.
        when (val message = file.message) {
            is AudioMessage -> setAudio(file)
            is ImageMessage -> setImage(file)
            is VideoMessage -> setVideo(file)
            is UrlMessage -> {
                message.info?.url?.let { setLink(it) }
            }
            is FileMessage -> {
                setFile(file)
            }
            else -> {
                message?.body?.let { setText(it) }
            }
        }


        // Keeps file.securityWall in step with changes made on the security-wall page for this
        // same netdiskID. The row visibility set above is not recomputed.
        RxBus.asObservable().filter { it is SpaceFileSecurityWallRefreshEvent }
                .cast(SpaceFileSecurityWallRefreshEvent::class.java)
                .filter { file.netdiskID == it.netDiskID }
                .bindToLifecycle(this)
                .subscribe { event ->
                    file.securityWall = event.securityWall
                }
    }


    /**
     * Adds a card with an icon, title and size. File messages always get an extension icon. Images
     * and videos get a thumbnail when there is no security wall and an extension icon when there
     * is one. Any other type leaves the icon and size empty.
     */
    private fun securityDisplay(file: SpaceFile) {
        val container = layoutInflater.inflate(R.layout.fc_view_space_detail_file, findViewById(R.id.container), false)
        findViewById<FrameLayout>(R.id.container).addView(container)
        val icon = container.findViewById<ImageView>(R.id.icon)
        val title = container.findViewById<TextView>(R.id.title)
        val size = container.findViewById<TextView>(R.id.size)

        val message = file.message
        var sizeStr: String? = null
        var iconRes: Int? = null
        var thumbUrl: String? = null
        when (message) {
            is FileMessage -> {
                // A missing size is formatted as 0.
                sizeStr = formatFileSize(message.info.size ?: 0)
                iconRes = FileIcon.getFileIcon(message.body.getFileExt() ?: "")
            }
            is ImageMessage -> {
                sizeStr = formatFileSize(message.info.size ?: 0)
                if (file.securityWall == null) {
                    // Unwalled images use the net-disk thumbnail endpoint. Unwalled videos use the
                    // download URL of the message's own thumbnail path.
                    thumbUrl = NetDiskApi.thumbnailUrl(file.netdiskID)
                } else {
                    iconRes = FileIcon.getFileIcon(message.body.getFileExt() ?: "")
                }
            }
            is VideoMessage -> {
                sizeStr = formatFileSize(message.info.size ?: 0)
                if (file.securityWall == null) {
                    thumbUrl = NetDiskApi.downloadUrl(message.thumbnailUrl ?: "")
                } else {
                    iconRes = FileIcon.getFileIcon(message.body.getFileExt() ?: "")
                }
            }
        }

        title.text = message?.displayTitle
        size.text = sizeStr ?: ""

        // iconRes takes precedence. For the three handled types exactly one of iconRes and
        // thumbUrl is set, so only one load runs.
        if (iconRes != null) {
            Glide.with(icon).load(iconRes).into(icon)
        } else if (thumbUrl != null){
            // The thumbnail is requested at 90dp by 90dp.
            ImageLoaders.chatMsgLoader().loadChatMsgImage(
                this,
                thumbUrl,
                icon,
                dip(90),
                dip(90)
            )
        }
        container.setOnClickListener {
            // Every card click goes to the security viewer. It passes the raw file content, type,
            // id, MIME type and file name, and leaves the other fields null.
            toPreview(
                MediaViewerData(
                    file.content ?: "",
                    file.type,
                    file.netdiskID,
                    (file.message as MediaMessage?)?.mimeType,
                    null,
                    null,
                    null,
                    null,
                    (file.message as MediaMessage?)?.body,
                    null,
                    null,
                    null,
                    null
                ), file
            )
        }
    }

    /**
     * Shows a play row for the audio item. It keeps one cache download going for the item's
     * download URL, shows the duration once a cached file exists, and plays, pauses or resumes
     * through one AudioPlayService per screen.
     */
    private fun setAudio(file: SpaceFile) {
        val url = NetDiskApi.downloadUrl(file.netdiskID)
        val session = ServiceFactory.getInstance().sessionManager.currentSession
        val mediaCache = session.mediasCache
        val service = AudioPlayService(applicationContext)
        // The player is released first in onDestroy, before any download listeners are removed.
        releases.add(service::onDestroy)
        val view = layoutInflater.inflate(R.layout.fc_view_space_detail_audio, findViewById(R.id.container), false)
        findViewById<FrameLayout>(R.id.container).addView(view)
        val durationView = view.findViewById<TextView>(R.id.duration)
        val playView = view.findViewById<ImageView>(R.id.ic_play)
        val progressView = view.findViewById<ProgressBar>(R.id.progress)
        var audioFile = mediaCache.mediaCacheFile(url, STRING_TYPE_AUDIO)
        // Reuse a running download, or start one when the audio is not cached yet
        var downloadID = mediaCache.downloadIdFromUrl(url)
        if (mediaCache.getProgressValueForDownloadId(downloadID) < 0) {
            downloadID = null
        }
        val cached = audioFile != null
        // Four cases: cached with no download does nothing here; cached with a running download
        // still listens; uncached with a running download reuses it; uncached with none starts
        // one.
        if (!cached && downloadID == null) {
            downloadID = mediaCache.downloadMedia(this, session.homeServerConfig, url, STRING_TYPE_AUDIO, null)
        }
        if (downloadID != null) {
            val onDownloaded = object : MXMediaDownloadListener() {
                override fun onDownloadComplete(downloadId: String?) {
                    audioFile = mediaCache.mediaCacheFile(url, STRING_TYPE_AUDIO)
                    // Runs on completion. The file is looked up again because the cache path only
                    // exists after the download finishes.
                    setDuration(audioFile!!, durationView)
                }
            }
            mediaCache.addDownloadListener(downloadID, onDownloaded)
            // Each listener gets a matching removal in releases, so it is detached in onDestroy.
            releases.add { mediaCache.removeDownloadListener(downloadID, onDownloaded) }
        }

        if (cached) {
            setDuration(audioFile!!, durationView)
        }

        // Keeps the play icon, progress bar and duration label in step with the player.
        val listener = object : AudioPlayService.DefaultAudioPlayListenerImpl() {
            override fun onPlayStart() {
                progressView.progress = 0
                playView.setImageResource(R.drawable.pause_white);
            }

            override fun onPlayComplete() {
                progressView.progress = 0;
                // Playback showed the player's max value in the label, so the file's own duration
                // is read again on completion.
                setDuration(audioFile!!, durationView);
                playView.setImageResource(R.drawable.play_white);
            }

            override fun onPlayProgressUpdate(progress: Int, max: Int, secondaryProgress: Int) {
                progressView.progress = progress;
                // While playing, the label shows the total length reported by the player, not the
                // time elapsed.
                durationView.text = MediaMetaDataUtils.formatDuration(max.toLong());
            }
        }
        var playPending = false
        // If the cached file is the one the service is already on, a tap toggles between pause and
        // resume. Otherwise it starts playback of that file.
        playView.setOnClickListener {
            val cachedFile = mediaCache.mediaCacheFile(url, STRING_TYPE_AUDIO)
            if (cachedFile != null) {
                if (service.isPlaying(cachedFile.absolutePath)) {
                    if (service.isPlaying()) {
                        service.pause();
                        playView.setImageResource(R.drawable.play_white);
                    } else {
                        service.resume();
                        playView.setImageResource(R.drawable.pause_white);
                    }
                } else {
                    service.playAudio(cachedFile.absolutePath, listener);
                }
            } else if (!playPending) {
                playPending = true
                val pendingID = mediaCache.downloadIdFromUrl(url)
                val onDownloaded = object : MXMediaDownloadListener() {
                    override fun onDownloadComplete(downloadId: String?) {
                        playPending = false
                        val cachedFile = mediaCache.mediaCacheFile(url, STRING_TYPE_AUDIO);
                        service.playAudio(cachedFile.absolutePath, listener);
                    }
                }
                mediaCache.addDownloadListener(pendingID, onDownloaded)
                releases.add { mediaCache.removeDownloadListener(pendingID, onDownloaded) }
            }
        }
    }

    /**
     * Reads the duration from the file's metadata and formats it for the label.
     */
    fun setDuration(file: File, durationView: TextView) {
        val duration = MediaMetaDataUtils.getAudioFileDuration(file.absolutePath);
        durationView.text = MediaMetaDataUtils.formatDuration(duration);
    }

    private fun setFile(file: SpaceFile) {
        // Files always show the card, whatever their security-wall state.
        securityDisplay(file)
    }

    /**
     * A walled image falls back to the card. Otherwise the thumbnail is shown at its own aspect
     * ratio, aligned to the start, and a tap opens the image viewer on a one-item list.
     */
    private fun setImage(file: SpaceFile) {
        if (file.securityWall != null) {
            securityDisplay(file)
            return
        }
        val imageView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scaleType = ImageView.ScaleType.FIT_START
            adjustViewBounds = true
        }
        val loadUrl = NetDiskApi.thumbnailUrl(file.netdiskID)

        ImageLoaders.chatMsgLoader().loadChatPreviewImage(imageView.context, loadUrl, null, imageView)
        imageView.setOnClickListener {
            // The message JSON is the content, and the MIME type defaults to image/jpeg when the
            // message has none.
            val data = MediaViewerData(
                (file.message as ImageMessage?)?.toJson() ?: "",
                file.type,
                file.netdiskID,
                (file.message as ImageMessage?)?.mimeType ?: "image/jpeg",
                null,
                null,
                null,
                null,
                (file.message as ImageMessage?)?.body,
                null,
                null,
                null,
                null
            )
            ServiceFactory.getInstance().roomManager.startImageViewer(
                this,
                arrayListOf(data),
                0,
                imageView,
                intent.getStringExtra(EXTRA_GROUP_NAME)
            )
        }
        findViewById<FrameLayout>(R.id.container).addView(imageView)
    }

    private fun setLink(url: String) {
        // Shows the URL as text. replaceUrlClickBehavior sets how link taps behave, and no click
        // listener of its own is added.
        val text = layoutInflater.inflate(R.layout.fc_disk_item_msg_text, findViewById(R.id.container), false) as TextView
        text.text = url
        text.setTextColor(Color.parseColor("#517ECF"))
        text.replaceUrlClickBehavior()
        findViewById<FrameLayout>(R.id.container).addView(text)
    }

    /**
     * Shows the text body. A tap opens it in the full-text viewer with the same room id.
     */
    private fun setText(content: String) {
        val text = layoutInflater.inflate(R.layout.fc_disk_item_msg_text, findViewById(R.id.container), false) as TextView
        text.text = content
        text.setBackgroundResource(R.drawable.selector_click)
        text.setOnClickListener {
            TextViewerActivity.start(
                this,
                content,
                roomId = intent.getStringExtra(EXTRA_GROUP_NAME)
            )
        }
        findViewById<FrameLayout>(R.id.container).addView(text)
    }

    /**
     * A walled video falls back to the card. Otherwise it shows the video layout with a play icon,
     * plus a thumbnail when the message has a thumbnail path.
     */
    private fun setVideo(file: SpaceFile) {
        if (file.securityWall != null) {
            securityDisplay(file)
            return
        }
        val message = file.message!! as VideoMessage
        // Inside this apply, findViewById searches the inflated view. The container therefore has
        // to be looked up through this@SpaceDetailActivity.
        layoutInflater.inflate(R.layout.fc_view_space_detail_video, findViewById(R.id.container), false).apply {
            findViewById<ImageView>(R.id.ic_play).visibility = View.VISIBLE
            message.thumbnailUrl?.let { thumbUrl ->
                findViewById<ImageView>(R.id.msg_image).apply {
                    val imageUrl = NetDiskApi.downloadUrl(thumbUrl)
                    ImageLoaders.chatMsgLoader().loadChatPreviewImage(context, imageUrl, null, this)
                    scaleType = ImageView.ScaleType.FIT_START
                    adjustViewBounds = true
                }
            }
            setOnClickListener {
                // Unlike the image branch, the viewer receives the message's msgtype, the info
                // MIME type, and the thumbnail path with its MIME type.
                val data = MediaViewerData(
                    message.toJson(),
                    message.msgtype,
                    file.netdiskID,
                    message.info.mimetype,
                    null,
                    message.thumbnailUrl ?: "",
                    message.info.thumbnail_info?.mimetype,
                    null,
                    message.body,
                    null,
                    null,
                    null,
                    null
                )
                ServiceFactory.getInstance().roomManager.startImageViewer(
                    this@SpaceDetailActivity,
                    arrayListOf(data),
                    0,
                    findViewById<ImageView>(R.id.msg_image),
                    this@SpaceDetailActivity.intent.getStringExtra(EXTRA_GROUP_NAME)
                )
            }
            this@SpaceDetailActivity.findViewById<FrameLayout>(R.id.container).addView(this)
        }
    }

    /**
     * Opens the security viewer route with the media data, the file and the group flag. roomId is
     * added only when the extra is present and not empty.
     */
    private fun toPreview(data: MediaViewerData, file: SpaceFile) {
        val isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false)
        ARouter.getInstance().build("/finoroom/securityViewerActivity")
            .withSerializable("extra", data)
            .withParcelable("file", file)
            .withBoolean("isGroup", isGroup)
            .apply {
                intent.getStringExtra(EXTRA_GROUP_NAME)?.let { groupID ->
                    if (groupID.isNotEmpty()) {
                        withString("roomId", groupID)
                    }
                }
            }
            .navigation(this@SpaceDetailActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because every view it uses is found with
        // findViewById.
        setContentView(R.layout.fc_activity_space_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        initViews()
        setTitle(R.string.net_file_detail)
    }

    override fun onDestroy() {
        // Runs every cleanup queued by setAudio before the activity is torn down.
        releases.forEach { it() }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fc_menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The more item opens the shared file option menu. Group items use the room space type, and
     * other items use public or private according to file.public. The callback finishes this
     * screen, and the result of super is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.more) {
            // The file is read again from the intent, and the menu does nothing when it is absent.
            val file = intent.getParcelableExtra<SpaceFile>(EXTRA_DATA_OBJ) ?: return false
            val isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false)
            val groupID = intent.getStringExtra(EXTRA_GROUP_NAME)
            val type = if (isGroup) {
                SpaceType.Room
            } else {
                if (file.public) {
                    SpaceType.Public
                } else {
                    SpaceType.Private
                }
            }
            FileSpaceFragment.showFileOptionMenu(
                this,
                file,
                type,
                null,
                null,
                groupID,
                type == SpaceType.Private,
                true
            ) { finish() }
        }
        return super.onOptionsItemSelected(item)
    }
}
