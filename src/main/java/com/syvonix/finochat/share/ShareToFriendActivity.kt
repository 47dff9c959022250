package com.syvonix.finochat.share

import android.annotation.SuppressLint
import android.content.Intent
import android.widget.Toast

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.IRoomManager
import com.syvonix.finochat.share.base.ShareActivity
import com.syvonix.finochat.utils.Log

import com.alibaba.android.arouter.launcher.ARouter

class ShareToFriendActivity : ShareActivity() {

    private fun shareFilesToFriend() {
        // Reading the property once into a local lets the null check smart-cast it. When it is
        // null, nothing is shared, but the activity still finishes.
        val sharedItems = sharedDataItems
        if (sharedItems != null) {
            ARouter.getInstance()
                .navigation(IRoomManager::class.java)
                .shareFilesToRoom(
                    this,
                    sharedItems
                )
        }
        finish()
    }

    @SuppressLint("CheckResult")
    private fun shareTextPlainToFriend() {
        // get returns Any?, so toString turns any extra into text, and a missing extra leaves
        // null.
        val extraText = intent?.extras?.get(Intent.EXTRA_TEXT)?.toString()

        extraText.findUrl()
            .asyncIO()
            .subscribe({
                // A null or blank result means no URL was found, so the original text is forwarded
                // instead of a link.
                if (it.isNullOrBlank()) {
                    shareTextToFriend(extraText)
                } else {
                    shareUrlToFriend(it)
                }
            }, {
                // On failure, nothing is sent: the user sees the toast, the error is logged and
                // the activity closes.
                Toast.makeText(this, getString(R.string.send_failure), Toast.LENGTH_SHORT).show()
                Log.e(
                    "ShareActivity",
                    "findUrl : ${it.localizedMessage}"
                )
                finish()
            })
    }

    private fun shareTextToFriend(text: String?) {
        // No text to send ends as a failed send does: a toast, then finish.
        if (text.isNullOrBlank()) {
            Toast.makeText(this, getString(R.string.send_failure), Toast.LENGTH_SHORT).show()
        } else {
            ARouter.getInstance()
                .navigation(IForwardManager::class.java)
                .sendForward(this, ForwardText(text))
        }
        finish()
    }

    @SuppressLint("CheckResult")
    private fun shareUrlToFriend(url: String?) {
        // A null item here shows the failure toast instead of sending anything.
        url.getSharedUrlObservable()
            .asyncIO()
            .subscribe({
                if (it == null) {
                    Toast.makeText(
                        this,
                        getString(R.string.send_failure),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // it.url is passed twice, as the third and the last argument.
                    val finalUrl = ForwardUrl(
                        it.title,
                        it.description,
                        it.url,
                        it.imageUrl,
                        it.source,
                        "",
                        it.url
                    )
                    ARouter.getInstance()
                        .navigation(IForwardManager::class.java)
                        .sendForward(this, finalUrl)
                }
                // finish sits after the if, so it runs whether or not a forward was sent.
                finish()
            }, {
                Toast.makeText(this, getString(R.string.send_failure), Toast.LENGTH_SHORT).show()
                Log.e(
                    "ShareActivity",
                    "getSharedUrlObservable : ${it.localizedMessage}"
                )
                finish()
            })
    }

    override fun dealIntent() {
        if (intent.type == "text/plain") {
            // Elvis binds tighter than >, so a missing clipData counts as zero items and falls
            // through to text sharing.
            if (intent.clipData?.itemCount ?: 0 > 0) {
                val isNotRealFile = intent.clipData?.getItemAt(0)?.uri?.toString()?.startsWith("content://")

                if (isNotRealFile == true) {
                    shareFilesToFriend()
                    return
                }
            }
            shareTextPlainToFriend()
        } else {
            if (isSharedDataItemsValid()) {
                shareFilesToFriend()
            } else {
                finish()
            }
        }
    }
}
