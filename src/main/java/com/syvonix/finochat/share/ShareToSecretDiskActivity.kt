/*
 * Saves content shared into the app to the netdisk. dealIntent picks a path by MIME type. Plain
 * text is searched for a URL, which is resolved to link metadata and saved as a URL message; if no
 * URL is found, the raw text is saved as a text message. Both routes end in favorite, which sends
 * the message's JSON to NetdiskService. Every other type is validated and handed to a lazily built
 * FileUploader, whose status callbacks show toasts and count successes.
 */
package com.syvonix.finochat.share

import android.annotation.SuppressLint
import android.content.Intent
import android.widget.Toast

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.share.SharedUrl
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.share.base.ShareActivity
import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import org.gallarel.androidsdk.rest.model.message.UrlMessage

class ShareToSecretDiskActivity : ShareActivity() {

    /**
     * Counts successful uploads so the success toast appears only when every shared item has
     * succeeded; it is only ever incremented.
     */
    private var uploadedCount = 0

    private fun buildTextMessage(body: String): Message = Message().also {
        it.msgtype = Message.MSGTYPE_TEXT
        it.body = body
    }

    private fun buildUrlMessage(url: SharedUrl) = UrlMessage().also {
        it.msgtype = "m.url"
        it.body = url.description
        it.info = UrlInfo().also { urlInfo ->
            urlInfo.title = url.title
            urlInfo.description = url.description
            // The domain field receives the full URL, the same value as url.
            urlInfo.domain = url.url
            urlInfo.url = url.url
            urlInfo.image = url.imageUrl
            urlInfo.source = url.source
        }
    }

    @SuppressLint("CheckResult")
    private fun favorite(message: Message) {
        // The request carries the msgtype, the whole message as JSON and two empty strings. The
        // returned result is ignored, so no toast or finish follows a favorite call here.
        NetdiskService.favorite(
                this,
                FileReq(
                        message.msgtype,
                        message.toJson(),
                        "",
                        ""
                )
        )
    }

    override fun dealIntent() {
        val intent = intent
        // Only an exact "text/plain" type takes the text path; any other type, including null,
        // goes to the file path.
        if (intent.type == "text/plain") {
            shareTextPlain()
        } else {
            // Invalid items close the activity without any toast.
            if (!isSharedDataItemsValid()) {
                finish()
                return
            }
            shareFiles()
        }
    }

    @SuppressLint("CheckResult")
    private fun shareTextPlain() {
        // Any type of extra is turned into text with toString; a missing extra gives null, which
        // shareText later rejects.
        val text = intent?.extras?.get(Intent.EXTRA_TEXT)?.toString()
        // A blank URL result falls back to saving the raw text; an error shows the failure toast
        // and finishes.
        findUrl(text)
                .asyncIO()
                .subscribe({
                    if (it.isNullOrBlank()) {
                        shareText(text)
                    } else {
                        shareUrl(it)
                    }
                }, {
                    Toast.makeText(this, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
                    Log.e("ShareActivity", "findUrl : ${it.localizedMessage}")
                    finish()
                })
    }

    @SuppressLint("CheckResult")
    private fun shareText(text: String?) {
        // Null or blank text counts as a failure, so the user gets a toast and the activity
        // closes.
        if (text.isNullOrBlank()) {
            Toast.makeText(this, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
            finish()
        } else {
            favorite(buildTextMessage(text))
        }
    }

    @SuppressLint("CheckResult")
    private fun shareUrl(urlText: String?) {
        getSharedUrlObservable(urlText)
                .asyncIO()
                .subscribe({
                    // A null metadata result is treated the same way as an error.
                    if (it == null) {
                        Toast.makeText(this, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        favorite(buildUrlMessage(it))
                    }
                }, {
                    Toast.makeText(this, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
                    Log.e("ShareActivity", "getSharedUrlObservable : ${it.localizedMessage}")
                    finish()
                })
    }

    private fun shareFiles() {
        val sharedDataItems = getSharedDataItems()
        // The listener is set before startUpload so that status changes from the start of the
        // upload are reported. The toasts are posted through runOnUiThread.
        fileUploader.setListener(object : FileUploadListener {
            override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
            }

            override fun onProgressChanged(fileId: String, status: Int) {
            }

            override fun onStatusChanged(fileId: String, status: Int) {

                // 4: upload failed
                if (status == 4) {
                    val uploadedFile = fileUploader.getUploadFileList().find {
                        it.id == fileId
                    }
                    // rspCode 406 shows the storage-full tip. Any other failure, or a file id not
                    // found in the list, shows the generic failure toast.
                    if (uploadedFile?.rspCode == 406) {
                        runOnUiThread {
                            Toast.makeText(this@ShareToSecretDiskActivity, R.string.fc_storage_is_full_tip, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@ShareToSecretDiskActivity, R.string.send_failure, Toast.LENGTH_SHORT).show()
                        }
                    }
                // 5: upload succeeded
                } else if (status == 5) {
                    uploadedCount += 1
                    // A null item list never matches. With 3 items, the toast shows on the third
                    // success; if one upload fails, the count stops at 2 and the toast never
                    // appears.
                    if (uploadedCount == sharedDataItems?.size) {
                        runOnUiThread {
                            Toast.makeText(this@ShareToSecretDiskActivity, R.string.has_sent, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
        fileUploader.startUpload(sharedDataItems)
        // The activity finishes right after starting the upload, without waiting for any
        // callbacks.
        finish()
    }

    /**
     * The uploader is built on first use in shareFiles, so the text paths never create it.
     */
    private val fileUploader: FileUploader by lazy {
        FileUploader(this)
    }
}
