/*
 * Keeps a server-side backup of the account's end-to-end room keys in step with a user-chosen
 * cloud key password. The on/off flag and the plain password persist in preferences, and init must
 * supply a session before any method that reads it. Opening, verifying or changing the password
 * first calls the server API with the password's MD5; on success the keys are exported and
 * uploaded, or downloaded and imported, encrypted with the plain password. To-device events tell
 * the user's other devices about status and password changes, and those devices react in the
 * listener that init registers. checkStatus refreshes the flag from the server and sends the user
 * to a password screen when the flag is on but no password is cached.
 */
package com.syvonix.finochat.repository.crypto

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.app.TaskManager
import com.syvonix.finochat.components.content.PrefDelegate
import com.syvonix.finochat.components.content.gotoLaunch
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.model.ChangePasswordReq
import com.syvonix.finochat.model.ErrorRsp
import com.syvonix.finochat.model.UserPassword
import com.syvonix.finochat.repository.onSessionInit
import com.syvonix.finochat.rest.cloudSecretApi
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.JpushUtil
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MD5Utils
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import okhttp3.MediaType
import okhttp3.RequestBody
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.crypto.data.MXUsersDevicesMap
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import retrofit2.HttpException

@SuppressLint("StaticFieldLeak")
object CloudSecretManager {

    private const val TAG = "CloudSecretManager"

    /**
     * Backed by preferences, so the flag survives restarts; the private setter means only this
     * object changes it.
     */
    private val isCloudSecretOnDelegate = PrefDelegate(ServiceFactory.getInstance().sessionManager.applicationContext,
            "isCloudSecretOn", false)
    var isCloudSecretOn by isCloudSecretOnDelegate
        private set
    /**
     * Holds the plain password, not its hash, because exportRoomKeys and importRoomKeys need it;
     * the server only ever receives its MD5. An empty value means no password is known.
     */
    private val cloudSecretPasswordDelegate = PrefDelegate(ServiceFactory.getInstance().sessionManager
            .applicationContext, "cloudSecretPassword", "")
    var cloudSecretPassword by cloudSecretPasswordDelegate
        private set
    /**
     * Set only by init. checkStatus and the session-init hook test isInitialized first; the other
     * methods read it directly.
     */
    private lateinit var session: MXSession

    init {
        // Re-checks the server status each time onSessionInit fires, but only once init has
        // supplied a session.
        onSessionInit {
            if (this::session.isInitialized) {
                checkStatus()
            }
        }
    }

    /**
     * The local state changes sit in doOnComplete, so they happen only if the caller subscribes
     * and the server accepts the request.
     */
    fun openCloudSecret(password: String): Completable {
        return cloudSecretApi.openCloudSecret(UserPassword(session.myUserId, MD5Utils.getMD5String(password)))
                .asyncIO()
                .doOnComplete {
                    isCloudSecretOn = true
                    cloudSecretPassword = password
                    Log.d(TAG, "openCloudSecret")
                    // Fire-and-forget: the empty Consumer swallows upload errors, so opening still
                    // completes.
                    upload().subscribe(Action {}, Consumer {})
                    val map = MXUsersDevicesMap<Any>()
                    // Device id "*" targets all of the user's own devices, which re-run
                    // checkStatus when the event arrives.
                    map.setObject(mapOf("open" to true), session.myUserId, "*")
                    session.cryptoRestClient.sendToDevice("m.cloudkey.status", map, object : SimpleApiCallback<Void?>() {
                        override fun onSuccess(info: Void?) {
                            Log.d(TAG, "openCloudSecret,sendToDevice")
                        }

                        override fun onUnexpectedError(e: Exception) {
                            Log.e(TAG, "openCloudSecret,sendToDevice", e)
                        }

                        override fun onNetworkError(e: Exception) {
                            Log.e(TAG, "openCloudSecret,sendToDevice", e)
                        }

                        override fun onMatrixError(e: MatrixError?) {
                            Log.e(TAG, "openCloudSecret,sendToDevice," + e?.message)
                        }
                    })
                }
    }

    /**
     * True whenever a password is cached locally; it does not show that the server still accepts
     * it.
     */
    val hasPassword: Boolean
        get() = cloudSecretPassword.isNotEmpty()

    /**
     * Re-uploads keys when a new session starts; this is skipped when the feature is off or no
     * password is known.
     */
    fun onNewSession() {
        Log.d(TAG, "onNewSession")
        if (isCloudSecretOn && hasPassword) {
            upload()
                .subscribe(Action {}, Consumer {})
        }
    }

    fun upload(): Completable {
        // Completable.create defers all work until subscription. When the feature is off or no
        // password is cached, it completes at once instead of failing.
        return Completable.create { emitter ->
            if (isCloudSecretOn && hasPassword) {
                val userId = session.myUserId
                // The server receives only the hash, while the export is encrypted with the plain
                // password.
                val password = MD5Utils.getMD5String(cloudSecretPassword)
                session.crypto.exportRoomKeys(cloudSecretPassword, object : SimpleApiCallback<ByteArray>() {
                    @SuppressLint("CheckResult")
                    override fun onSuccess(info: ByteArray) {
                        cloudSecretApi.upload(userId, password, RequestBody.create(MediaType.parse("text/plain"), info))
                            .asyncIO()
                            .subscribe({
                                Log.d(TAG, "upload success")
                                emitter.onComplete()
                            }, {
                                // Reads errcode from the JSON error body of an HTTP failure. A
                                // non-HTTP error or a body that fails to parse leaves errCode
                                // null, so neither branch below runs.
                                val errCode = (it as? HttpException)?.run {
                                    runCatching {
                                        gson.fromJson(response()!!.errorBody()?.charStream(), ErrorRsp::class.java)
                                    }.getOrNull()
                                }?.errcode
                                // "1005" clears the cached password and asks for it again, and
                                // "1007" starts an import. In every case the error still goes to
                                // the emitter.
                                when (errCode) {
                                    "1005" -> {
                                        Toast.makeText(ServiceFactory.getInstance().sessionManager.applicationContext,
                                                "\u4e91\u5bc6\u94a5\u5bc6\u7801\u8fc7\u671f\uff0c\u9700\u8981\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show()
                                        cloudSecretPassword = ""
                                        checkVerifyPassword()
                                    }
                                    "1007" -> `import`().subscribe(Action {}, Consumer {})
                                }
                                Log.e(TAG, "upload", it)
                                emitter.onError(it)
                            })
                    }

                    override fun onUnexpectedError(e: Exception) {
                        emitter.onError(e)
                    }
                })

            } else {
                emitter.onComplete()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun `import`(): Completable {
        // Downloads the blob using the password hash, then decrypts and imports it with the plain
        // password; a failed download or import errors the Completable.
        return Completable.create { emitter ->
            cloudSecretApi.download(session.myUserId, MD5Utils.getMD5String(cloudSecretPassword))
                .asyncIO()
                .subscribe({
                    session.crypto.importRoomKeys(it.bytes(), cloudSecretPassword, object : SimpleApiCallback<Void?>() {
                        override fun onSuccess(info: Void?) {
                            Log.d(TAG, "import success")
                            emitter.onComplete()
                        }

                        override fun onUnexpectedError(e: Exception) {
                            Log.e(TAG, "import", e)
                            emitter.onError(e)
                        }
                    })
                }, {
                    Log.e(TAG, "download", it)
                    emitter.onError(it)
                })
        }
    }

    @SuppressLint("CheckResult")
    fun checkStatus() {
        // Returns quietly before init, so the session-init hook and to-device events can call it
        // early.
        if (!this::session.isInitialized) return
        cloudSecretApi.isCloudSecretOn(session.myUserId)
            .asyncIO()
            .subscribe({
                // Only the exact string "yes" counts as on, and turning off also drops the cached
                // password.
                isCloudSecretOn = it.open == "yes"
                if (!isCloudSecretOn) {
                    cloudSecretPassword = ""
                }
                Log.d(TAG, "init:$isCloudSecretOn")
                // On the home screen the prompt opens at once. Elsewhere it runs after 3000 ms on
                // the main thread and checks whatever activity is current at that moment.
                if (TaskManager.currentActivity() != null && AppUtils.isHomeActivity(TaskManager.currentActivity())) {
                    checkVerifyPassword()
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ checkVerifyPassword() }, 3000L)
                }
            }, {
                Log.e(TAG, "init", it)
            })
    }

    fun checkVerifyPassword() {
        // Navigates only when the feature is on, no password is cached and there is an activity to
        // navigate from; otherwise it does nothing.
        if (isCloudSecretOn && !hasPassword && TaskManager.currentActivity() != null) {
            ARouter.getInstance()
                    .build("/finomine/passwordActivity")
                    .withString("type", "VERIFY_SET_PASSWORD")
                    .navigation(TaskManager.currentActivity())
        }
    }

    /**
     * The server checks the hash, and on success the password is cached. The import then runs, a
     * toast appears, and because of andThen the upload starts only after the import completes.
     */
    fun verifySetPassword(password: String): Completable {
        return cloudSecretApi.checkPassword(UserPassword(session.myUserId, MD5Utils.getMD5String(password)))
                .asyncIO()
                .doOnComplete {
                    cloudSecretPassword = password
                    Log.d(TAG, "verifySetPassword")
                    `import`()
                            .doOnComplete {
                                Toast.makeText(ServiceFactory.getInstance().sessionManager.applicationContext,
                                        "\u5bfc\u5165\u5bc6\u94a5\u6210\u529f", Toast.LENGTH_SHORT).show()
                            }
                            .andThen(upload())
                            .subscribe(Action {}, Consumer {})
                }
    }

    @SuppressLint("CheckResult")
    fun changePassword(oldPassword: String, password: String): Completable {
        // The server receives both the old and the new password as MD5 hashes.
        return cloudSecretApi
                .changePassword(ChangePasswordReq(session.myUserId, MD5Utils.getMD5String(oldPassword),
                        MD5Utils.getMD5String(password)))
                .asyncIO()
                .doOnComplete {
                    // Cached before upload so the re-uploaded keys are encrypted with the new
                    // password.
                    cloudSecretPassword = password
                    Log.d(TAG, "changePassword")
                    upload().subscribe(Action {}, Consumer {})
                    val map = MXUsersDevicesMap<Any>()
                    // Carries only the new hash, which receiving devices compare with the hash of
                    // their own cached password.
                    map.setObject(mapOf("userPwdHash" to MD5Utils.getMD5String(password)), session.myUserId, "*")
                    session.cryptoRestClient.sendToDevice("m.cloudkey.passwordchange", map, object : SimpleApiCallback<Void>() {
                        override fun onSuccess(v: Void?) {
                            Log.d(TAG, "changePassword,sendToDevice")
                        }

                        override fun onUnexpectedError(e: Exception) {
                            Log.e(TAG, "changePassword,sendToDevice", e)
                        }

                        override fun onNetworkError(e: Exception) {
                            Log.e(TAG, "changePassword,sendToDevice", e)
                        }

                        override fun onMatrixError(e: MatrixError?) {
                            Log.e(TAG, "changePassword,sendToDevice," + e?.message)
                        }
                    })
                }
    }

    /**
     * Each call registers another listener on the session's data handler.
     */
    fun init(session: MXSession) {
        this.session = session
        session.dataHandler.addListener(object : MXEventListener() {
            override fun onToDeviceEvent(event: Event) {
                // The cloud key events come from the user's own devices; others are not ours to act on.
                if (event.type?.startsWith("m.cloudkey.") == true && event.sender != session.myUserId) return
                // A status event from another device makes this one re-fetch the flag from the
                // server.
                if (event.type == "m.cloudkey.status") {
                    checkStatus()
                } else if (event.type == "m.cloudkey.passwordchange") {
                    val userPwdHash = event.content?.asJsonObject?.get("userPwdHash")?.asString
                    // For example, device A changes the password and sends the new hash. Device
                    // B's cached old password hashes to a different value, so B clears it and
                    // prompts. If the hashes match, or the event carries no hash, nothing changes.
                    if (userPwdHash != null && userPwdHash != MD5Utils.getMD5String(cloudSecretPassword)) {
                        cloudSecretPassword = ""
                        checkVerifyPassword()
                    }
                } else if (event.type == "m.changePhone") {
                    // The push state is reset even when no activity is open; the dialog appears
                    // only when one is.
                    JpushUtil.logoutReset()
                    val currentAct = TaskManager.currentActivity()
                    currentAct ?: return
                    val alertDialog = AlertDialog.Builder(currentAct)
                    alertDialog.setMessage(currentAct.getString(R.string.phone_changed))
                    alertDialog.setPositiveButton(currentAct.getString(R.string.i_know)) { _, _ ->
                        ServiceFactory.getInstance().accountManager.logout()
                        currentAct.gotoLaunch()
                    }
                    // The dialog cannot be dismissed, so the only way out is the button that logs
                    // out and returns to the launch screen.
                    alertDialog.setCancelable(false)
                    alertDialog.create().show()
                }
            }
        })
    }
}
