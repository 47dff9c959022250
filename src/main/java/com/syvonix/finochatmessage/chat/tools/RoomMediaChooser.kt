/*
 * Opens the room's media and attachment pickers for a chat input function. onFuncClick is the
 * entry point: for the camera, video, file and album choices it asks RoomActivity for permissions
 * and passes a launcher as the callback, and it sends business card selection through ARouter.
 * Each launcher starts an activity for a result on RoomActivity, which gets the result back under
 * the request code used. The camera launchers first store the output URI in lastPictureUri and
 * mediaUri, because the capture app writes to that location.
 */
package com.syvonix.finochatmessage.chat.tools

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.repository.image.matisse.GifSizeFilter
import com.syvonix.finochat.repository.image.matisse.MatisseGlideEngine
import com.syvonix.finochat.repository.matrix.isServiceRoom
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.widget.FuncType
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity

import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import org.jetbrains.anko.dip

class RoomMediaChooser(
    private val roomActivity: RoomActivity
) {
    /**
     * Output URI of the last camera or video capture. It is null until a capture has been
     * launched.
     */
    var lastPictureUri: Uri? = null

    // Reports camera clicks made in service rooms.
    private fun bury() {
        // Only service rooms send the event, and it carries the room id.
        roomActivity.mRoom.takeIf { it.isServiceRoom() }
            ?.let {
                StatisticsManager.onEvent(
                    "click",
                    "msg_room_camera",
                    "id" to it.roomId
                )
            }
    }

    private fun launchCamera() {
        lastPictureUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) FileUtils.getUriImageQ(
                roomActivity,
                "image_${System.currentTimeMillis()}.jpg",
                "image/jpg"
            ) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileUtils.toContentUri(
                    roomActivity,
                    FileUtils.createImageInDICM()
                )
            else Uri.fromFile(FileUtils.createImageInDICM())
        // The URI is saved before launch because the capture app writes to EXTRA_OUTPUT and does
        // not need to return the location.
        mediaUri = lastPictureUri

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri)
        roomActivity.startActivityForResult(intent, RoomActivity.REQUEST_CODE_CAMERA)
    }

    private fun launchCameraVideo() {
        val video = FileUtils.createVideoInDICM()
        lastPictureUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) FileUtils.getUriVideoQ(
                roomActivity,
                "video_${System.currentTimeMillis()}.mp4",
                "video/mp4"
            ) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileUtils.toContentUri(
                    roomActivity,
                    video
                )
            else Uri.fromFile(video)
        mediaUri = lastPictureUri

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri)
        // Limits recording to 10 seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)
        // 60 * 1024 * 1024 = 62,914,560 bytes.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 60 * 1024 * 1024L)
        // Uses the same request code as photo capture, so the result handler gets both kinds of
        // capture under one code.
        roomActivity.startActivityForResult(intent, RoomActivity.REQUEST_CODE_CAMERA)
    }

    private fun launchFileIntent() {
        // Lets the user pick one or more files of any MIME type.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "*/*"
        roomActivity.startActivityForResult(intent, RoomActivity.REQUEST_CODE_FILES)
    }

    private fun launchPhotoSelect() {
        // Allows up to 9 images or videos in a 120dp grid. GIFs are filtered with
        // GifSizeFilter(320, 320, 3,145,728 bytes), and the result arrives under request code 3.
        Matisse.from(roomActivity)
            .choose(MimeType.ofImage() + MimeType.ofVideo())
            .theme(R.style.Matisse_Dracula)
            .countable(true)
            .maxSelectable(9)
            .showSingleMediaType(true)
            .addFilter(GifSizeFilter(320, 320, 3 * 1024 * 1024))
            .gridExpectedSize(roomActivity.dip(120))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.7f)
            .imageEngine(MatisseGlideEngine())
            .forResult(3)
    }

    /**
     * Function types not listed here do nothing.
     */
    fun onFuncClick(funcType: FuncType) {
        when (funcType) {
            FuncType.CAMERA -> {
                roomActivity.checkPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchCamera)
                // bury() runs right after checkPermissions returns, so the click is counted
                // whether or not the camera actually starts.
                bury()
            }
            FuncType.CAMERA_VIDEO -> {
                roomActivity.checkPermissions(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    ::launchCameraVideo
                )
                bury()
            }
            FuncType.FILE -> {
                roomActivity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchFileIntent)
            }
            FuncType.ALBUM -> {
                roomActivity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchPhotoSelect)
            }
            FuncType.BUSINESS_CARD -> {
                // If no SelectorService is registered, navigation returns null and nothing
                // happens. Otherwise the selection result arrives under request code 14.
                ARouter.getInstance()
                    .navigation(SelectorService::class.java)
                    ?.selectForBusinessCard(
                        roomActivity,
                        14
                    )
            }
            else -> {
            }
        }
    }
}
