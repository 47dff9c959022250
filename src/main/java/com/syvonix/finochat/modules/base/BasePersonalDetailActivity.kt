/*
 * Lets the user pick an image, crop it to a square and upload it as their avatar, and gives
 * subclasses hooks to refresh profile fields. startAlbum opens a picker whose result returns
 * through onActivityResult, which passes the chosen Uri to startCrop. The crop result is then
 * uploaded to the current session's media cache, and the returned content URI is set as the avatar
 * URL. The upload and update callbacks all end in onDone, which shows a toast and closes the
 * loading dialog. onResume calls the three overridable load methods.
 */
package com.syvonix.finochat.modules.base

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import android.widget.Toast
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.common.MediaViewerActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.views.LoadingDialog
import com.yalantis.ucrop.UCrop
import java.io.File
import org.gallarel.androidsdk.listeners.MXMediaUploadListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.ResourceUtils

open class BasePersonalDetailActivity : BaseActivity() {

    companion object {
        private const val LOG_TAG = "BasePersonalDetail"

        /**
         * onActivityResult checks this code alongside UCrop.REQUEST_CROP, so the two must stay
         * distinct.
         */
        private const val REQUEST_SELECT_PICTURE = 1

        /**
         * Maximum width and height in pixels of the cropped output. For example, a 3000x2000 photo
         * ends up at no more than 800x800.
         */
        const val UPLOAD_AVATAR_SIZE = 800

        /**
         * Passed as both the x and y ratio, which locks the crop to a 1:1 square.
         */
        const val UPLOAD_AVATAR_ASPECT_RATIO = 1.0f
    }

    /**
     * The dialog is built on first use so that getString runs against a ready activity context. It
     * is shown just before the upload and dismissed only in onDone.
     */
    private val loadingDialog by lazy {
        LoadingDialog(this, getString(R.string.fc_is_updating_avatar))
    }

    /**
     * CATEGORY_OPENABLE limits the picker to images that can be opened as a stream. The picked
     * image comes back in onActivityResult under REQUEST_SELECT_PICTURE.
     */
    fun startAlbum() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(intent, "选择照片"), REQUEST_SELECT_PICTURE)
    }

    /**
     * Every crop writes to the same cache file, so each new crop overwrites the previous one.
     * Free-style cropping is off, so the aspect ratio stays fixed. The result returns under
     * UCrop.REQUEST_CROP.
     */
    private fun startCrop(uri: Uri) {
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setCompressionQuality(100)
        options.setHideBottomControls(true)
        options.setFreeStyleCropEnabled(false)
        UCrop.of(uri, Uri.fromFile(File(cacheDir, "SyvoNix_Crop_Avatar.jpeg")))
                .withAspectRatio(UPLOAD_AVATAR_ASPECT_RATIO, UPLOAD_AVATAR_ASPECT_RATIO)
                .withMaxResultSize(UPLOAD_AVATAR_SIZE, UPLOAD_AVATAR_SIZE)
                .withOptions(options)
                .start(this)
    }

    /**
     * This method reports success as well as failure: on success the caller passes the success
     * text as errorMessage. A null or empty message falls back to the unknown-error string.
     * runOnUiThread lets network callbacks call it.
     */
    fun onDone(errorMessage: String?) {
        runOnUiThread {
            val msg = if (!errorMessage.isNullOrEmpty())
                errorMessage!!
            else getString(R.string.fc_unknown_error)
            Toast.makeText(this@BasePersonalDetailActivity, msg, Toast.LENGTH_LONG).show()
            loadingDialog.dismiss()
        }
    }

    /**
     * UCrop may give no Throwable, or one with no message, and either case shows the generic
     * message.
     */
    private fun handleCropError(result: Intent) {
        val cropError = UCrop.getError(result)
        if (cropError != null) {
            Log.e(LOG_TAG, "handleCropError: ", cropError)
            Toast.makeText(this, cropError.message ?: getString(R.string.fc_unknown_error), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.fc_unknown_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Results other than OK or UCrop.RESULT_ERROR, such as a cancel, are ignored without feedback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_SELECT_PICTURE -> data.data.let { uri ->
                    if (uri != null) {
                        startCrop(uri)
                    } else {
                        Toast.makeText(this, "获取选中图片失败", Toast.LENGTH_SHORT).show()
                    }
                }
                UCrop.REQUEST_CROP -> {
                    val output = UCrop.getOutput(data)
                    // If the cropped file cannot be opened, nothing happens and the loading dialog
                    // is never shown.
                    ResourceUtils.openResource(this, output, null)?.let {
                        loadingDialog.show()
                        // Upload the cropped image, then set the returned content URI as the user's avatar
                        ServiceFactory.getInstance().sessionManager.currentSession!!.mediasCache
                                .uploadContent(it.mContentStream, null, it.mMimeType, null, object : MXMediaUploadListener() {
                                    // The content URI returned by the upload becomes the new
                                    // avatar URL.
                                    override fun onUploadComplete(uploadId: String?, contentUriString: String?) {
                                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUser
                                                .updateAvatarUrl(contentUriString, object : ApiCallback<Void> {
                                                    override fun onSuccess(info: Void?) {
                                                        onDone(getString(R.string.fc_update_avatar_succeed))
                                                        // Reloads the subclass's avatar view so that it
                                                        // shows the new image.
                                                        runOnUiThread { loadUserAvatar() }
                                                    }

                                                    override fun onNetworkError(e: Exception) {
                                                        onDone(e.localizedMessage)
                                                    }

                                                    override fun onMatrixError(e: MatrixError) {
                                                        onDone(e.localizedMessage)
                                                    }

                                                    override fun onUnexpectedError(e: Exception) {
                                                        onDone(e.localizedMessage)
                                                    }
                                                })
                                    }

                                    override fun onUploadError(uploadId: String?, serverResponseCode: Int, serverErrorMessage: String?) {
                                        // For example, code 500 with message "fail" shows "500 :
                                        // fail".
                                        onDone("$serverResponseCode : $serverErrorMessage")
                                    }
                                })
                    }
                }
            }
        }
        if (resultCode == UCrop.RESULT_ERROR && data != null) {
            handleCropError(data)
        }
    }

    /**
     * Runs on every resume, so the fields also refresh after returning from the picker or cropper.
     */
    override fun onResume() {
        super.onResume()
        loadUserAvatar()
        loadDisplayName()
        loadAccountName()
    }

    /**
     * These do nothing by default, and subclasses override them to fill their own views.
     */
    open fun loadUserAvatar() {}

    open fun loadDisplayName() {}

    open fun loadAccountName() {}

    fun showAvatar(avatar: ImageView) {
        val avatarUrl = ImageLoaders.userAvatarLoader().getUrl(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)

        val data = MediaViewerData("", "", avatarUrl, "image/webp",
                userId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)

        MediaViewerActivity.start(this, data, 1, avatar)
    }
}
