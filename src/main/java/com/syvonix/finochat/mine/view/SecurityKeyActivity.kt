/*
 * Lists the user's private net-disk files whose JSON content flags them as secret keys, and
 * imports room keys from the one the user taps. onCreate sets up the toolbar and a RecyclerView
 * backed by BaseListAdapter, fetches the private files, filters them and submits the result. A tap
 * calls importKeys, which asks for a passphrase in a dialog. It then downloads the file, reads it
 * into memory and hands the bytes and passphrase to the session's crypto importRoomKeys. A loading
 * dialog stays up until the import callback answers, and success closes the activity.
 */
package com.syvonix.finochat.mine.view

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.api.NetDiskApi
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.views.LoadingDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonParser
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.util.ResourceUtils
import org.gallarel.androidsdk.util.Log as MatrixLog

class SecurityKeyActivity : BaseActivity() {
    /**
     * Builds a fresh passphrase dialog on every call. netdiskId gives the download URL, and
     * mimeType is used both for the download and for opening the downloaded file.
     */
    private fun importKeys(netdiskId: String, mimeType:String) {
        val inflater = this.layoutInflater
        val e2eImportLayout = inflater.inflate(R.layout.fc_dialog_import_e2e, null)
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle("导入房间密钥")
        alertBuilder.setView(e2eImportLayout)

        // Created up front but shown only once the file has been read into memory. Every
        // importRoomKeys callback dismisses it.
        val loading = LoadingDialog(this, getString(R.string.setting_up))

        val input = e2eImportLayout.findViewById<TextInputEditText>(R.id.dialog_e2e_keys_passphrase_edit_text)
        val button = e2eImportLayout.findViewById<Button>(R.id.importKeysButton)

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Reads the field itself rather than p0. The button is enabled only while the
                // passphrase is non-empty.
                button.isEnabled = !TextUtils.isEmpty(input.text)
            }
        })

        // The field starts empty and onTextChanged has not fired yet, so the button must start
        // disabled.
        button.isEnabled = false

        // The shown dialog is kept so the click handler can close it once the import has started.
        val dialog = alertBuilder.show()

        button.setOnClickListener {
            val password = input.text.toString()
            // If mediaCache is null, the safe-call chain stops here and the click does nothing,
            // with no toast or log.
            ServiceFactory.getInstance().sessionManager.mediaCache?.downloadMedia(
                    com.syvonix.finochat.netdisk.rest.NetDiskApi.downloadUrl(netdiskId),
                    mimeType
            )?.subscribe({
                // it is the downloaded File, opened as a stream with the same mime type used for
                // the download.
                val mediaStream = ResourceUtils.openResource(applicationContext, Uri.fromFile(it), mimeType)

                val res: ByteArray
                try {
                    // The whole stream is read to its end and held in memory, because
                    // importRoomKeys takes a byte array.
                    res = mediaStream.mContentStream.readBytes()
                    mediaStream.mContentStream.close()
                } catch (e: Exception) {
                    try {
                        // Closing again here releases the stream when the read fails. A failing
                        // close is only logged, so the read error still reaches the user as a
                        // toast.
                        mediaStream.mContentStream.close()
                    } catch (ee: Exception) {
                        MatrixLog.e(LOG_TAG, "importKeys(): " + ee.message)
                    }

                    val res = e.localizedMessage
                    val toast = Toast.makeText(this, res, Toast.LENGTH_SHORT)
                    toast.show()
                    // Leaves only this lambda. The passphrase dialog stays open, so the user can
                    // retry.
                    return@subscribe
                }

                loading.show()
                // All three error callbacks show the message and dismiss the loading dialog. Only
                // onSuccess also finishes the activity.
                ServiceFactory.getInstance().sessionManager.currentSession!!.crypto.importRoomKeys(res, password, object : ApiCallback<Void> {
                    override fun onUnexpectedError(e: Exception) {
                        val res = e.localizedMessage
                        val toast = Toast.makeText(this@SecurityKeyActivity, res, Toast.LENGTH_SHORT)
                        toast.show()
                        loading.dismiss()
                    }

                    override fun onNetworkError(e: Exception) {
                        val res = e.localizedMessage
                        val toast = Toast.makeText(this@SecurityKeyActivity, res, Toast.LENGTH_SHORT)
                        toast.show()
                        loading.dismiss()
                    }

                    override fun onMatrixError(e: MatrixError) {
                        val res = e.localizedMessage
                        val toast = Toast.makeText(this@SecurityKeyActivity, res, Toast.LENGTH_SHORT)
                        toast.show()
                        loading.dismiss()
                    }

                    override fun onSuccess(info: Void?) {
                        val toast = Toast.makeText(this@SecurityKeyActivity, "导入成功", Toast.LENGTH_SHORT)
                        toast.show()
                        loading.dismiss()
                        finish()
                    }
                })
                // Runs right after the import is started, not when it completes. After a failed
                // import the user must tap the file again.
                dialog.dismiss()
            }, {
                // Download failures are only logged, and the passphrase dialog stays open.
                MatrixLog.e(LOG_TAG, "download key", it)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_security_key)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "导入密钥"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(recyclerView.context.dividerItemDecoration())

        val diffCallback = DiffItemCallback<SpaceFile>()
        val adapter = BaseListAdapter(diffCallback).apply {
            // simple_list_item_1's root view is a TextView, hence the cast. The click handler
            // falls back to "text/plain" when the message is not a FileMessage or has no mime
            // type.
            item(android.R.layout.simple_list_item_1,
                    { data: SpaceFile, position: Int ->
                        (itemView as TextView).text = data.message?.displayTitle
                    },
                    onClick = { data: SpaceFile, position: Int ->
                        importKeys(data.netdiskID, (data.message as? FileMessage)?.mimeType
                                ?:"text/plain")
                    })
        }
        recyclerView.adapter = adapter

        // If navigation returns null, the whole chain below is skipped and the list stays empty.
        val netDiskApi = ARouter.getInstance().navigation(NetDiskApi::class.java)
        // Keep only the files whose JSON content marks them as secret keys
        netDiskApi?.getPrivateFiles()?.map {
            (it as List<SpaceFile>).filter { spaceFile ->
                try {
                    // A file is kept only when its content parses to an object whose isSecretKey
                    // is true. For example, {"isSecretKey":true} is kept, while a missing key,
                    // false, or unparsable content drops the file.
                    val info = JsonParser().parse(spaceFile.content)?.asJsonObject
                    info?.get("isSecretKey")?.asBoolean == true
                } catch (e: Exception) {
                    false
                }
            }
        }
                ?.subscribe({
                    // The adapter diffs the new list against the current one using diffCallback.
                    adapter.submitList(it)
                }, {
                    Toast.makeText(this, "获取密钥列表失败", Toast.LENGTH_SHORT).show()
                    // The failure is both toasted and logged, unlike download failures in
                    // importKeys.
                    Log.e("SecurityKeyDialogFrag", "getPrivateFiles", it)
                })
    }

    companion object {
        /**
         * Tag for the MatrixLog calls inside importKeys.
         */
        private const val LOG_TAG = "SecurityKeyActivity"
    }
}
