/*
 * Lets the user pick a new avatar for a chat room and uploads it as the room's avatar. The user
 * can choose one of the bundled default drawables or take or pick a photo, which is first cropped
 * to a square. Both routes store their result in mAvatarTobeConfirmUri and show it in the large
 * avatar view. The confirm menu item then uploads that URI's content to the media cache and sets
 * the returned content URI as the room avatar. onActivityResult routes the camera, album and crop
 * results by request code, and onDone reports the final outcome.
 */
package com.syvonix.finochatmessage.detail.view

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.utils.roomavatar.RoomAvatarHelper
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.tools.mediaUri
import com.syvonix.utility.views.LoadingDialog
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem
import com.makeramen.roundedimageview.RoundedImageView
import com.yalantis.ucrop.UCrop

import java.io.File

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.listeners.MXMediaUploadListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.ResourceUtils

class RoomAvatarActivity : BaseActivity() {

    /**
     * Read from the launching intent in onCreate and read again after upload to look up the room
     * whose avatar is updated.
     */
    internal var mRoomId: String? = null
    /**
     * Where the camera app writes its photo; onActivityResult reads it back under request code 2
     * to start cropping.
     */
    private var lastPictureUri: Uri? = null
    /**
     * The avatar waiting for confirmation: a resource URI when a default is tapped, or the crop
     * output after cropping. The confirm menu item uploads whatever it holds last.
     */
    internal var mAvatarTobeConfirmUri: Uri? = null
    /**
     * Lazy, so the dialog is only built when an upload first starts; onDone dismisses it.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this, getString(R.string.setting_the_avatar))
    }

    /**
     * Grid adapter in which position 0 opens the photo source sheet and every later position is a
     * default avatar drawable.
     */
    inner class AvatarDefaultAdapter : BaseAdapter() {
        /**
         * Index 0 is the photo icon for the camera/album entry, so default avatars occupy
         * positions 1 to 7.
         */
        private val avatarList = listOf(
                R.drawable.sdk_avatar_ic_photo,
                R.drawable.channel_avatar_ic_default1,
                R.drawable.channel_avatar_ic_default2,
                R.drawable.channel_avatar_ic_default3,
                R.drawable.channel_avatar_ic_default4,
                R.drawable.channel_avatar_ic_default5,
                R.drawable.channel_avatar_ic_default6,
                R.drawable.channel_avatar_ic_default7)


        /**
         * Grid position whose check mark is shown; -1 means no default is selected yet.
         */
        private var selectedIndex = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = if (convertView != null) {
                convertView
            } else {
                layoutInflater.inflate(R.layout.item_avatar_default, parent, false)
            }
            val avatar = view.findViewById<ImageView>(R.id.iv_avatar_default_icon)
            // Position 0 only opens the source sheet and never shows or hides a check mark.
            if (position == 0) {
                view.setOnClickListener {
                    onClickSelectAvatar()
                }
                Glide.with(this@RoomAvatarActivity).load(R.drawable.sdk_avatar_ic_photo).into(avatar)
            } else {
                val id = avatarList[position]
                Glide.with(this@RoomAvatarActivity).load(id).into(avatar)
                // Tapping a default marks it, redraws the grid so other check marks hide, previews
                // it in the large avatar and stages its URI for upload.
                view.setOnClickListener {
                    selectedIndex = position
                    notifyDataSetChanged()
                    Glide.with(this@RoomAvatarActivity).load(id).into(findViewById<RoundedImageView>(R.id.avatar))
                    val uri =
                            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                    "://" + resources.getResourcePackageName(avatarList[position])
                                    + '/' + resources.getResourceTypeName(avatarList[position]) + '/'
                                    + resources.getResourceEntryName(avatarList[position]))
                    mAvatarTobeConfirmUri = uri
                }
                val imageView = view.findViewById<ImageView>(R.id.iv_avatar_default_selected)
                imageView.visibility = if (selectedIndex == position) View.VISIBLE else View.GONE
            }

            return view
        }

        /**
         * Called after a crop with position 0, which hides the check marks on all default avatars
         * because none of them matches.
         */
        fun selectedAvatar(position: Int) {
            selectedIndex = position
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Void? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return avatarList.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_avatar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        // Room id passed by the caller under EXTRA_ROOM_ID; the code assumes a session exists and
        // that the room is found.
        mRoomId = intent.getStringExtra(EXTRA_ROOM_ID)
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        val room = session.dataHandler.getRoom(mRoomId)

        // With no avatar URL set, RoomAvatarHelper draws one from the room and its joined members.
        // Otherwise the URL is turned into a downloadable link and loaded into the same view.
        if (room.avatarUrl.isNullOrBlank()) {
            RoomAvatarHelper(applicationContext, room, room.joinedMembers.toList()).load(findViewById<RoundedImageView>(R.id.avatar), false)
        } else {
            val url = ServiceFactory.getInstance().sessionManager.mediaCache!!.downloadableUrl(room.avatarUrl, -1, -1)
            ImageLoaders.chatMsgLoader().loadUrlImage(this,
                    url, findViewById<RoundedImageView>(R.id.avatar))
        }


        findViewById<TextView>(R.id.roomLabel).apply {
            text = RoomUtils.getRoomDisplayName(this@RoomAvatarActivity, session, room, 2)
        }
        findViewById<TextView>(R.id.tv_avatar_select_hint).apply {
            // The hint and title differ for channels and ordinary group rooms.
            text = if (room.state.isChannel) "请选择频道头像" else getString(R.string.please_choose_group_portrait)
        }
        findViewById<GridView>(R.id.gv_avatar_default).apply {
            adapter = AvatarDefaultAdapter()
        }
        title = if (room.state.isChannel) "选择频道头像" else getString(R.string.choose_group_portrait)
    }

    /**
     * Shows a bottom sheet whose item ids 0 and 1 map to camera and album. Each route first
     * requests its permissions through checkPermissions and passes the method to run once they are
     * granted.
     */
    internal fun onClickSelectAvatar() {
        val bottomSheetShare = BottomSheet.Builder(this)
        bottomSheetShare.addMenuItem(BottomSheetMenuItem(this, 0, getString(R.string.take_picture), null))
        bottomSheetShare.addMenuItem(BottomSheetMenuItem(this, 1, getString(R.string.select_from_albums), null))
        bottomSheetShare.setListener(object : BottomSheetListener {
            override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {

            }

            override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem?, `object`: Any?) {
                when (item?.itemId) {
                    0 -> {
                        // The camera route also needs storage permission because the photo is
                        // written to a file before cropping.
                        checkPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), this@RoomAvatarActivity::launchCamera)
                    }
                    1 -> {
                        checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), this@RoomAvatarActivity::startAlbum)

                    }
                }
            }

            override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {

            }
        })
        bottomSheetShare.show()
    }

    /**
     * Creates the target image file and asks a camera app to write into it, using request code 2,
     * which onActivityResult matches.
     */
    internal fun launchCamera() {
        val file = FileUtils.createImageInDICM()
        lastPictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileUtils.toContentUri(this, file) else Uri.fromFile(file)
        mediaUri = lastPictureUri
        startActivityForResult(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri),
                2)
    }

    /**
     * Shows the given message, or the unknown-error text if it is null or empty, and dismisses the
     * loading dialog. It runs on the UI thread so the upload and API callbacks can call it from
     * any thread.
     */
    internal fun onDone(errorMessage: String?) {
        runOnUiThread {
            when {
                !errorMessage.isNullOrEmpty() -> longToast(errorMessage!!)
                else -> longToast(getString(R.string.unknown_error))
            }
            loadingDialog.dismiss()
        }
    }


    /**
     * Opens a chooser for any openable image; the picked URI arrives under REQUEST_SELECT_PICTURE
     * and goes on to cropping.
     */
    internal fun startAlbum() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(
                Intent.createChooser(intent, "选择照片"),
                REQUEST_SELECT_PICTURE)
    }

    /**
     * Shows the clipping error when UCrop reports an error in the result, otherwise the
     * unknown-error text.
     */
    private fun handleCropError(result: Intent) {
        val cropError = UCrop.getError(result)

        if (cropError != null) {
            toast(getString(R.string.error_clipping_picture))
        } else {
            toast(getString(R.string.unknown_error))
        }
    }

    /**
     * Sends the image to UCrop with a fixed 1:1 ratio, at most 800x800 pixels, JPEG at quality 100
     * and bottom controls hidden. The output file in the cache dir has a fixed name, so each crop
     * overwrites the last one.
     */
    private fun startCrop(uri: Uri) {

        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setCompressionQuality(100)
        options.setHideBottomControls(true)
        options.setFreeStyleCropEnabled(false)
        UCrop.of(uri, Uri.fromFile(File(cacheDir, "SyvoNix_Crop_Avatar.jpeg"))) //进行对输出的JPEG格式的文件进行重命名
                .withAspectRatio(UPLOAD_AVATAR_ASPECT_RATIO, UPLOAD_AVATAR_ASPECT_RATIO)
                .withMaxResultSize(UPLOAD_AVATAR_SIZE, UPLOAD_AVATAR_SIZE)
                .withOptions(options)
                .start(this@RoomAvatarActivity)
    }

    /**
     * Chains camera or album result into startCrop, then crop result into the staged avatar.
     * Non-OK results are ignored, except a UCrop error, which is reported.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                UCrop.REQUEST_CROP -> {
                    // handle crop result
                    if (data != null) {
                        // The cropped file's URI replaces any default chosen before, and the
                        // grid's selection is cleared to match.
                        mAvatarTobeConfirmUri = UCrop.getOutput(data)
                        Glide.with(this).load(MediaStore.Images.Media.getBitmap(contentResolver, mAvatarTobeConfirmUri)).into(findViewById<RoundedImageView>(R.id.avatar))
                        findViewById<GridView>(R.id.gv_avatar_default).run {
                            (adapter as AvatarDefaultAdapter).selectedAvatar(0)
                        }
                    }
                }
                REQUEST_SELECT_PICTURE -> {
                    // 从相册直接获取数据
                    if (data != null) {
                        val uri = data.data
                        if (uri != null) {
                            startCrop(uri)
                        } else {
                            toast(getString(R.string.failed_get_picture))
                        }
                    }
                }
                // Camera result: the photo is already at lastPictureUri, so data is not read.
                2 -> {
                    if (lastPictureUri != null) {
                        startCrop(lastPictureUri!!)
                    } else {
                        toast(getString(R.string.failed_get_token_picture))
                    }

                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            // 活动是否得到了一个错误结果
            handleCropError(data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_room_avatar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * On confirm, opens the staged URI as a stream and uploads it. After upload the returned
     * content URI is set as the room avatar. If no resource can be opened the activity just
     * closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.room_avatar_confirm -> {
                val resouce = ResourceUtils.openResource(this, mAvatarTobeConfirmUri, null)
                if (resouce != null) {
                    loadingDialog.show()
                    val mxUploadListener = object : MXMediaUploadListener() {
                        // The upload only stores the file; the room's avatar changes only after
                        // updateAvatarUrl succeeds with this content URI.
                        override fun onUploadComplete(uploadId: String?, contentUri: String?) {
                            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                            val room = session.dataHandler.getRoom(mRoomId)
                            room.updateAvatarUrl(contentUri, object : ApiCallback<Void> {

                                override fun onMatrixError(e: MatrixError) {
                                    onDone(e.localizedMessage)
                                }

                                override fun onNetworkError(e: Exception) {
                                    onDone(e.localizedMessage)
                                }

                                override fun onUnexpectedError(e: Exception) {
                                    onDone(e.localizedMessage)
                                }

                                // The success text goes through onDone, so it is shown and the
                                // dialog is dismissed before the activity finishes.
                                override fun onSuccess(info: Void?) {
                                    onDone(getString(R.string.avatar_modified_successfully))
                                    finish()
                                }

                            })
                        }

                        override fun onUploadError(uploadId: String?, serverResponseCode: Int, serverErrorMessage: String?) {
                            // Shows the server response code and message, for example "413 :
                            // <message>", and keeps the activity open for another try.
                            onDone("$serverResponseCode : $serverErrorMessage")
                        }

                    }
                    val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                    session.mediasCache.uploadContent(resouce.mContentStream, null, resouce.mMimeType, null, mxUploadListener)
                } else {
                    finish()
                }
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        private const val REQUEST_SELECT_PICTURE = 0x01
        /**
         * Used for both sides of the crop ratio, so crops are always square.
         */
        private const val UPLOAD_AVATAR_ASPECT_RATIO = 1f
        /**
         * Upper bound in pixels on both width and height of the cropped image.
         */
        private const val UPLOAD_AVATAR_SIZE = 800
    }
}
