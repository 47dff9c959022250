/*
 * Routes an incoming intent's data URI to a screen, but only after the user is logged in, the
 * network is up and the chat session has finished initializing. onCreate starts a main-thread
 * coroutine that awaits waitLogin. waitLogin resolves right away when the session is ready, or
 * later through a session-init observer kept in the observer field; otherwise it resolves false
 * and the activity is closed. On true, FinoRouter is tried first with the URI string, ARouter is
 * the fallback, and the activity finishes. onDestroy unregisters the stored observer.
 */
package com.syvonix.finochat.modules.common

import android.os.Bundle
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.gotoLaunch
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.router.FinoRouter
import com.syvonix.finochat.sdk.FinoCallBack
import com.syvonix.finochat.sdk.FinoChatClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RouterActivity : BaseActivity() {

    /**
     * The returned deferred completes true only on a ready or successfully initialized session;
     * both logged-out and offline branches complete false after closing this activity themselves.
     */
    private fun waitLogin(): Deferred<Boolean> {
        val job = CompletableDeferred<Boolean>()
        if (FinoChatClient.getInstance().accountManager().isLogin && FinoChatClient.getInstance().networkManager().isNetworkConnected) {
            if (FinoChatClient.getInstance().isSessionInitSuccess) {
                job.complete(true)
            } else {
                val observer = object : FinoCallBack<Void> {
                    override fun onSuccess(data: Void?) {
                        job.complete(true)
                    }

                    override fun onProgress(progress: Int, message: String?) {

                    }

                    override fun onError(code: Int, message: String?) {
                        job.complete(false)
                    }

                }
                // Stored so onDestroy can unregister it. gotoLaunch is called while the observer
                // waits for onSuccess or onError.
                this.observer = observer
                FinoChatClient.getInstance().addSessionInitStatusObserver(observer)
                gotoLaunch()
            }
        } else if (FinoChatClient.getInstance().accountManager().isLogin && !FinoChatClient.getInstance().networkManager().isNetworkConnected) {
            Toast.makeText(this, "当前网络不可用，请检查您的网络设置", Toast.LENGTH_SHORT).show()
            finish()
            job.complete(false)
        } else {
            gotoLaunch()
            job.complete(false)
            finish()
        }
        return job
    }

    private var observer: FinoCallBack<Void>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GlobalScope.launch(Dispatchers.Main) {
            val hasLogin = waitLogin().await()
            if (hasLogin) {
                val uri = intent.data
                val url = uri?.toString() ?: ""
                // When FinoRouter reports it did not handle the URL, ARouter builds from the raw
                // URI. A missing URI reaches FinoRouter as an empty string.
                if (!FinoRouter.navigate(this@RouterActivity, url)) {
                    ARouter.getInstance().build(uri).navigation(this@RouterActivity)
                }
                finish()
            }
        }
    }

    override fun onDestroy() {
        FinoChatClient.getInstance().removeSessionInitStatusObserver(observer)
        super.onDestroy()
    }
}
