/*
 * Lets the user back up and restore end-to-end encryption room keys and manage the cloud key
 * option. Export asks for a passphrase twice, passes it to E2EUtils.exportKeys, then either
 * reports the local file path or uploads the file through FileUploader. Import opens the system
 * file picker; its result returns through onActivityResult into importKeys(data), which reads the
 * chosen file and hands its bytes and a passphrase to the session crypto's importRoomKeys. One
 * LoadingDialog, built in onCreate, covers both operations and is hidden by the callbacks that
 * report an outcome. onResume keeps the cloud switch and password button in step with
 * CloudSecretManager.
 */
package com.syvonix.finochat.mine.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.TipsActivity
import com.syvonix.finochat.repository.crypto.CloudSecretManager
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.E2EUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.utility.views.LoadingDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.view.clicks
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fc_activity_security_e2e.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.gallarel.androidsdk.data.RoomMediaMessage
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.ResourceUtils

class SecurityE2EActivity : BaseActivity() {

    /**
     * Read when the activity object is constructed, before onCreate, and reused by both export and
     * import, so these flows act on whichever session was current at that moment.
     */
    private val mSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()

    /**
     * Assigned in onCreate; the export and import click handlers call show() on it, so they must
     * not run before onCreate.
     */
    private lateinit var loadingDialog: LoadingDialog

    private val mExportPopupWindow: com.kennyc.bottomsheet.BottomSheet by lazy { com.kennyc.bottomsheet.BottomSheet.Builder(this).run {
        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SecurityE2EActivity, 0, getString(R.string.export_to_netdisk), null))
        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SecurityE2EActivity, 1, getString(R.string.export_to_local), null))
        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SecurityE2EActivity, 2, getString(R.string.cancel), null))
        setListener(SimpleBottomSheetListener { _, item, _ ->
            when (item.itemId) {
                0 -> exportKeys(false)
                1 -> exportKeys(true)
                2 -> dismissExportWin()
            }
        })
        create()
    } }

    private fun dismissImportWin() {
        mImportPopupWindow.dismiss()
    }


    private fun dismissExportWin() {
        mExportPopupWindow.dismiss()
    }

    private val mImportPopupWindow: com.kennyc.bottomsheet.BottomSheet by lazy { com.kennyc.bottomsheet.BottomSheet.Builder(this).run {
        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SecurityE2EActivity, 0, getString(R.string.import_from_netdisk), null))
        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SecurityE2EActivity, 1, getString(R.string.import_from_local), null))
        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SecurityE2EActivity, 2, getString(R.string.cancel), null))
        setListener(SimpleBottomSheetListener { _, item, _ ->
            when (item.itemId) {
                0 -> importKeys()
                1 -> importLocalKeys()
                2 -> dismissImportWin()
            }
        })
        create()
    }}

    /**
     * Builds and shows the passphrase dialog for exporting keys. The local flag is passed straight
     * to E2EUtils.exportKeys and also decides, on success, whether the file is only reported or is
     * uploaded as well.
     */
    private fun exportKeys(local: Boolean) {

        val view = layoutInflater.inflate(R.layout.fc_dialog_export_e2e_keys, null)

        val alertDialog = AlertDialog.Builder(this@SecurityE2EActivity)
        alertDialog.setTitle("导出房间密钥")
        alertDialog.setMessage(
                "您即将导出加密的密钥\n" +
                        "1.密钥是您查看端到端加密内容的凭证\n" +
                        "2.该密钥能够解密加密的对话内容\n" +
                        "3.当您在新设备上查看加密对话内容时,需要将该密钥导入\n" +
                        "4.请妥当保管您的密钥文件")
        alertDialog.setView(view)

        val passPhrase1EditText = view.findViewById<TextInputEditText>(R.id.dialog_e2e_keys_passphrase_edit_text)
        val passPhrase2EditText = view.findViewById<TextInputEditText>(R.id.dialog_e2e_keys_confirm_passphrase_edit_text)

        val exportButton = view.findViewById<Button>(R.id.exportKeysButton)

        // One watcher is shared by both fields, so the button state is recomputed whichever field
        // changes. For example, "abc" and "abc" enable it, "abc" and "ab" disable it, and two
        // empty fields disable it because the first field must be non-empty.
        val textWatcher = object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                exportButton.isEnabled = if (!TextUtils.isEmpty(passPhrase1EditText.text)) {
                    TextUtils.equals(passPhrase1EditText.text, passPhrase2EditText.text)
                } else {
                    false
                }
            }
        }

        passPhrase1EditText.addTextChangedListener(textWatcher)
        passPhrase2EditText.addTextChangedListener(textWatcher)

        // The watcher only fires on edits, so the button has to start disabled to stop an empty
        // passphrase from being submitted.
        exportButton.isEnabled = false

        val dialog = alertDialog.show()

        exportButton.setOnClickListener {

            loadingDialog.show()

            // The dialog is dismissed right after this call starts, without waiting for the
            // result; from then on, only the loading dialog and the toasts report progress.
            E2EUtils.exportKeys(mSession, applicationContext, passPhrase1EditText.text.toString(), local, object: ApiCallback<String> {
                override fun onSuccess(file: String) {
                    Log.d(LOG_TAG, file)
                    if(local) {
                        Toast.makeText(this@SecurityE2EActivity, "导出成功到$file", Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }else {
                        // In the upload branch the loading dialog stays up until onStatusChanged
                        // reports one of the two handled statuses; any other status leaves it
                        // showing.
                        with(FileUploader(this@SecurityE2EActivity)) {
                            setListener(object : FileUploadListener {
                                override fun onProgressChanged(requestId: String, progress: Int) {}

                                override fun onStatusChanged(requestId: String, status: Int) {
                                    // 5: upload completed, 4: upload failed
                                    if (status == 5) {
                                        Toast.makeText(this@SecurityE2EActivity, "导出成功", Toast.LENGTH_SHORT).show()
                                        loadingDialog.dismiss()
                                    }else if(status == 4){
                                        Toast.makeText(this@SecurityE2EActivity, "导出失败", Toast.LENGTH_SHORT).show()
                                        loadingDialog.dismiss()
                                    }

                                }

                                override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {}

                            })
                            // The current time, formatted with the year-month-day
                            // hour:minute:second pattern, makes the uploaded name, so exports made
                            // in different seconds get different names.
                            val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis())
                            uploadFile("security_key_$timeStamp.txt", file, "text/plain", true, "")
                        }
                    }
                }

                override fun onMatrixError(e: MatrixError) {
                    Toast.makeText(this@SecurityE2EActivity, e.error, Toast.LENGTH_SHORT).show()
                    loadingDialog.dismiss()
                }

                // Network and unexpected errors tell the user the export failed and hide the
                // loading dialog.
                override fun onNetworkError(e: Exception?) {
                    Toast.makeText(this@SecurityE2EActivity, "导出失败", Toast.LENGTH_SHORT).show()
                    loadingDialog.dismiss()
                }

                override fun onUnexpectedError(e: Exception?) {
                    Toast.makeText(this@SecurityE2EActivity, "导出失败", Toast.LENGTH_SHORT).show()
                    loadingDialog.dismiss()
                }


            })
            dialog.dismiss()
        }


    }

    /**
     * Handles the picker result. A null intent returns silently. Only the first media item in the
     * intent is used, and if the intent yields no items, no dialog is shown.
     */
    private fun importKeys(data: Intent?) {

        if(data == null) {
            return
        }

        val roomMediaMessagesList = RoomMediaMessage.listRoomMediaMessages(data)
        val list = java.util.ArrayList<RoomMediaMessage>(roomMediaMessagesList)

        //check if the intent contains medias to import
        if (list.size > 0) {
            val roomMediaMessage = list[0]

            val view = layoutInflater.inflate(R.layout.fc_dialog_import_e2e, null)

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("导入房间密钥")
            alertDialog.setView(view)


            val passPhraseEditText = view.findViewById<TextInputEditText>(R.id.dialog_e2e_keys_passphrase_edit_text)
            val importButton = view.findViewById<Button>(R.id.importKeysButton)

            // The import button is enabled only while the passphrase is non-empty; unlike export,
            // there is no confirmation field.
            passPhraseEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    importButton.isEnabled = !TextUtils.isEmpty(passPhraseEditText.text)
                }
            })

            // Starts disabled because the watcher runs only after the first edit.
            importButton.isEnabled = false
            
            val dialog = alertDialog.show()

            importButton.setOnClickListener {
                val password = passPhraseEditText.text.toString()

                // The file is opened when the button is clicked, not when it is picked, so the URI
                // is read each time the user presses import.
                val inChannel = ResourceUtils.openResource(applicationContext, roomMediaMessage.uri, roomMediaMessage.getMimeType(applicationContext))

                val encryptedSessionsList: ByteArray
                try {
                    // The whole stream is read to its end.
                    encryptedSessionsList = inChannel.mContentStream.readBytes()
                    inChannel.mContentStream.close()
                } catch (e: Exception) {
                    try {
                        inChannel.mContentStream.close()
                    } catch (io: Exception) {
                        Log.e(LOG_TAG, "importKeys(): " + io.message)
                    }

                    Toast.makeText(this@SecurityE2EActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                loadingDialog.show()

                // Both the file bytes and the passphrase go to the session's crypto; the result
                // arrives through one of the four callbacks below, and each of them hides the
                // loading dialog.
                mSession.crypto.importRoomKeys(encryptedSessionsList, password, object : ApiCallback<Void> {
                    override fun onSuccess(info: Void?) {
                        Toast.makeText(this@SecurityE2EActivity, "导入成功", Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()

                        // After a successful import, the keys are pushed through
                        // CloudSecretManager. Both subscribe handlers are empty, so a failure of
                        // this upload is ignored and the user is never told about it.
                        CloudSecretManager.upload().subscribe({}, {})
                    }

                    override fun onNetworkError(e: Exception) {
                        Toast.makeText(this@SecurityE2EActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }

                    override fun onMatrixError(e: MatrixError) {
                        Toast.makeText(this@SecurityE2EActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }

                    override fun onUnexpectedError(e: Exception) {
                        Toast.makeText(this@SecurityE2EActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }

                })
                // Like export, the input dialog closes as soon as the import starts, not when it
                // finishes.
                dialog.dismiss()

        }
    }

    }

    /**
     * Requests a single file of any MIME type. The request code ties the answer to
     * onActivityResult.
     */
    private fun importLocalKeys() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                .setType("*/*")

        startActivityForResult(intent, REQUEST_E2E_FILE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a confirmed pick for this request reaches importKeys; a cancelled picker or another
        // request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_E2E_FILE_REQUEST_CODE) {
           importKeys(data)
        }

    }

    companion object {
        private const val LOG_TAG = "SecurityE2EActivity"
        /**
         * Request code passed to startActivityForResult in importLocalKeys and matched again in
         * onActivityResult.
         */
        private const val REQUEST_E2E_FILE_REQUEST_CODE = 123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_security_e2e)
        initToolBar(toolbar)

        loadingDialog = LoadingDialog(this, getString(R.string.setting_up))

        // throttleFirst drops further taps within one second of the first, so a double tap opens
        // one export dialog; bindToLifecycle ends the subscription with the activity. This button
        // always exports to a local file.
        exportKey.clicks().compose(bindToLifecycle<Unit>()).throttleFirst(1, TimeUnit.SECONDS).subscribe {
            exportKeys(true)
        }

        importKey.clicks().compose(bindToLifecycle<Unit>()).throttleFirst(1, TimeUnit.SECONDS).subscribe {
            importLocalKeys()
        }

        // Only turning the switch on is handled here. It shows a confirmation that cannot be
        // dismissed by tapping outside. OK opens PasswordActivity to set a password, while Cancel
        // flips the switch back with setCheckedNoEvent, so this listener does not run again.
        cloud_secret_switch.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                (alert {
                    message = "密钥加密后将自动同步到云端,使用了2次加密,服务器无法解析该密码"
                    positiveButton(android.R.string.ok) {
                        startActivity<PasswordActivity>("type" to "SET_PASSWORD")
                    }
                    negativeButton(android.R.string.cancel) {
                        cloud_secret_switch.setCheckedNoEvent(false)
                    }
                }.show() as? Dialog)?.setCancelable(false)
            }
        }

        cloud_secret_tip.setOnClickListener {
           // The tip must be registered under the same key that is passed as "tip" below, and
           // before TipsActivity starts, so the tip screen can find its layout and the link inside
           // it.
           TipsActivity.registerTip("cloudSecretTip", R.layout.cloud_secret_tip) { v ->
               v.findViewById<TextView>(R.id.tv_get_more).setOnClickListener {
                   ARouter.getInstance().build("/finoroom/roomEncryptionTip").navigation(this)
               }
           }
           startActivity<TipsActivity>("title" to "云密钥", "tip" to "cloudSecretTip")

        }

        changePassword.setOnClickListener {
            startActivity<PasswordActivity>("type" to "VERIFY_PASSWORD")
        }

        // Asks CloudSecretManager to refresh its status; onResume reads isCloudSecretOn and
        // hasPassword from the same object.
        CloudSecretManager.checkStatus()
    }

    override fun onResume() {
        super.onResume()

        // Set without firing the listener, so reflecting an already-enabled state does not show
        // the confirmation again. Because this runs in onResume, it also picks up changes made in
        // PasswordActivity.
        cloud_secret_switch.setCheckedNoEvent(CloudSecretManager.isCloudSecretOn)

        // Once cloud keys are on, the switch is disabled, so it cannot be turned off from this
        // screen.
        cloud_secret_switch.isEnabled = !CloudSecretManager.isCloudSecretOn

        // The change-password entry shows only when cloud keys are on and a password exists; for
        // example, if cloud keys are on but no password is set, it stays hidden.
        changePassword.visibility = if(CloudSecretManager.isCloudSecretOn && CloudSecretManager.hasPassword) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * The no-argument overload just opens SecurityKeyActivity; picked files go through
     * importKeys(data) instead.
     */
    @SuppressLint("NewApi")
    private fun importKeys() {
        startActivity<SecurityKeyActivity>()
    }
    
}
