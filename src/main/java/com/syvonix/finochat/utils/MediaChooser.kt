/*
 * Lets an activity pick media from the album picker, the camera (photo or video) or the system
 * file picker, and passes the chosen items to onChoose as SharedDataItem objects. onFuncClick
 * starts the matching screen under one of three request codes, and the host activity must forward
 * its onActivityResult here so each code is mapped back to items. Camera capture keeps its output
 * Uri in lastPictureUri between the launch and the result, so the same instance must receive both
 * calls.
 */
package com.syvonix.finochat.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.repository.image.matisse.GifSizeFilter
import com.syvonix.finochat.repository.image.matisse.MatisseGlideEngine
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.widget.FuncType

import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import org.jetbrains.anko.dip

class MediaChooser(private val activity: Activity, private val maxCount: Int, private val onChoose: (List<SharedDataItem>) -> Unit) {

    companion object {
        /**
         * 相册选择的请求码
         */
        const val REQUEST_CODE_ALBUM = 11
        /**
         * Photo and video capture both use REQUEST_CODE_CAMERA, so the result branch cannot tell
         * them apart and handles both through lastPictureUri.
         */
        const val REQUEST_CODE_CAMERA = 12
        const val REQUEST_CODE_FILES = 13
    }

    /**
     * The field is only held in this instance, so a new instance starts with null and ignores a
     * camera result it did not launch.
     */
    private var lastPictureUri: Uri? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results end here without calling onChoose.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_ALBUM -> {
                // A missing intent or extra counts as original enabled, and the flag is copied to
                // every selected item.
                val enableOriginal = data?.getBooleanExtra("extra_result_original_enable", true) ?: true
                onChoose.invoke(Matisse.obtainResult(data).map {
                    SharedDataItem(it).apply { originalEnable = enableOriginal }
                })
            }
            REQUEST_CODE_CAMERA -> {
                val uri = lastPictureUri
                // The camera's result intent is not read; the Uri given in EXTRA_OUTPUT is the
                // only reference to the captured file, and it is cleared so a later result cannot
                // reuse it.
                if (uri != null) {
                    val message = listOf(SharedDataItem(uri))
                    onChoose.invoke(message)
                    lastPictureUri = null
                }
            }
            REQUEST_CODE_FILES -> {
                val message = SharedDataItem.listSharedDataItems(data)
                onChoose.invoke(message)
            }
        }
    }

    fun onFuncClick(funcType: FuncType) {
        when (funcType) {
            // Each launch function is handed to checkPermissions as its callback; FuncType values
            // not listed here do nothing.
            FuncType.CAMERA -> activity.checkPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchCamera)
            FuncType.CAMERA_VIDEO -> activity.checkPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchCameraVideo)
            FuncType.FILE -> activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchFileIntent)
            FuncType.ALBUM -> activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchPhotoSelect)
            else -> {}
        }
    }


    private fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val pictureFile = FileUtils.createImageInDICM()
        lastPictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileUtils.toContentUri(activity, pictureFile)
        } else {
            Uri.fromFile(pictureFile)
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri)
        activity.startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA)
    }

    private fun launchCameraVideo() {
        val videoFile = FileUtils.createVideoInDICM()
        lastPictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileUtils.toContentUri(activity, videoFile)
        } else {
            Uri.fromFile(videoFile)
        }
        // Recording stops at 10 seconds or 60 * 1024 * 1024 = 62,914,560 bytes, whichever comes
        // first.
        val captureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 60 * 1024 * 1024L)
        activity.startActivityForResult(captureIntent, REQUEST_CODE_CAMERA)
    }

    private fun launchFileIntent() {
        // Multiple selection is requested only when maxCount > 1; with maxCount 1 the picker
        // returns a single file.
        val intentToPickFile = Intent(Intent.ACTION_GET_CONTENT)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
                .setType("*/*")
        activity.startActivityForResult(intentToPickFile, REQUEST_CODE_FILES)
    }

    /**
     * The picker offers images and videos but shows one media type at a time, caps selection at
     * maxCount and converts the 120dp grid cell size to pixels.
     */
    private fun launchPhotoSelect() {
        Matisse.from(activity)
                .choose(MimeType.ofImage() + MimeType.ofVideo())
                .theme(R.style.Matisse_Dracula)
                .countable(true)
                .maxSelectable(maxCount)
                .showSingleMediaType(true)
                .addFilter(GifSizeFilter(320, 320, 3 * 1024 * 1024))
                .gridExpectedSize(activity.dip(120))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.7f)
                .imageEngine(MatisseGlideEngine())
                .forResult(REQUEST_CODE_ALBUM)

    }
}
